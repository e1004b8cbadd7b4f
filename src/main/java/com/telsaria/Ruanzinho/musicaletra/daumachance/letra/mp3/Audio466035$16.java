package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

final class Audio466035$16 implements RemoteInfoTask.Listener {
	final Audio466035 owner;
	final AudioItem item;
	
	Audio466035$16(Audio466035 paramAudio466035, AudioItem paramAudioItem) {
		owner = paramAudio466035;
		item = paramAudioItem;
	}
	
	/**
	 * Shows track info for this item from the stream result.
	 */
	public final void onPlaylistResult(StreamInfo paramStreamInfo) {
		owner.showTrackInfo(item, paramStreamInfo);
	}
	
	/**
	 * Only statuses -3 and -1 store the returned text in lastBadHtml. All other errors are
	 * dropped.
	 */
	public final void onPlaylistError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1)) {
			owner.lastBadHtml = paramString;
		}
	}
}
