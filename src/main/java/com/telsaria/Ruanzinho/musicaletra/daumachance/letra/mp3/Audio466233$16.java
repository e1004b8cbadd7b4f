package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

final class Audio466233$16 implements RemoteInfoTask.Listener {
	final Audio466233 owner;
	final AudioItem item;
	
	Audio466233$16(Audio466233 paramAudio466233, AudioItem paramAudioItem) {
		owner = paramAudio466233;
		item = paramAudioItem;
	}
	
	@Override
	public final void onPlaylistResult(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onPlaylistError(String html, int status) {
		if ((status == -3) || (status == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
