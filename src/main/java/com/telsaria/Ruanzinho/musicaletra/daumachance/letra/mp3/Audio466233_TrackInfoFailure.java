/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.widget.Toast;

final class Audio466233_TrackInfoFailure implements Runnable {
	final Audio466233 owner;
	
	Audio466233_TrackInfoFailure(Audio466233 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
