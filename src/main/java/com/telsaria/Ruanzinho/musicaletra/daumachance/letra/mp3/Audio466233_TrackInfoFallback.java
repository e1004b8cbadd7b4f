/*
 * Shows the owner's track-info dialog for an item with only its title and description; the tags
 * and shoutcast text are left empty.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

final class Audio466233_TrackInfoFallback implements Runnable {
	final Audio466233 owner;
	final AudioItem item;
	
	Audio466233_TrackInfoFallback(Audio466233 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fallback without details. prepareTrackInfoDialog is called before the fields are filled,
	 * unlike the details callback.
	 */
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfo();
		// showingTrackInfo is set before showDialog(2), in the same order as the details callback.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
