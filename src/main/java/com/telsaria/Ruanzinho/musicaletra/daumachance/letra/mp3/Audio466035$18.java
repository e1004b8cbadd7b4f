package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

final class Audio466035$18 implements Runnable {
	final Audio466035 owner;
	final AudioItem item;
	
	Audio466035$18(Audio466035 paramAudio466035,
			AudioItem paramAudioItem) {
		owner = paramAudio466035;
		item = paramAudioItem;
	}
	
	/**
	 * Same as the details callback but without details. Here prepareTrackInfoDialog runs before
	 * the fields are filled.
	 */
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
