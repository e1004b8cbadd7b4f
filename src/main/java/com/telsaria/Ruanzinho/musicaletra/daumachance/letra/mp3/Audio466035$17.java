package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

final class Audio466035$17 implements TrackDetailsCallback {
	final Audio466035 owner;
	final AudioItem item;
	
	Audio466035$17(Audio466035 paramAudio466035,
			AudioItem paramAudioItem) {
		owner = paramAudio466035;
		item = paramAudioItem;
	}
	
	/**
	 * Null details blank artist, album and year, so no earlier track's values remain. Dialog 3 is
	 * removed before dialog 2 is shown.
	 */
	public final void onTrackDetails(TrackDetails details) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (details != null) {
			owner.trackArtist = details.artist;
			owner.trackAlbum = details.album;
			owner.trackYear = details.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
