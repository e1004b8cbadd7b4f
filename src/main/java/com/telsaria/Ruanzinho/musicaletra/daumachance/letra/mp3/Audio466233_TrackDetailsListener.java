/*
 * Fills the owner's track-info fields from the tags read for one item and from the item itself,
 * then shows the owner's dialog.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

final class Audio466233_TrackDetailsListener implements TrackDetailsCallback {
	final Audio466233 owner;
	final AudioItem item;
	
	Audio466233_TrackDetailsListener(Audio466233 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * With null details, artist, album and year are set to empty strings, so no stale values
	 * remain. Dialog 2 is shown last, after dialog 3 is removed.
	 */
	public final void onTrackDetails(TrackDetails details) {
		owner.removeDialog(3);
		// resetTrackInfo runs before any field is assigned, so it cannot overwrite the values set
		// below.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast text is always cleared here, whatever the details hold.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
