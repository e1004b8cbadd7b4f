/*
 * Relays a stream-info lookup for one item back to its Audio466233 owner: success shows the info,
 * and some failures record the uri.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

final class Audio466233_StreamInfoListener implements RemoteInfoTask.Listener {
	final Audio466233 owner;
	final AudioItem item;
	
	Audio466233_StreamInfoListener(Audio466233 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onStreamInfoError(String uri, int status) {
		// Only these two statuses set lastBadHtml; any other error leaves it unchanged.
		if ((status == -3) || (status == -1)) {
			owner.lastBadHtml = uri;
		}
	}
}
