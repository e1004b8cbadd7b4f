package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.widget.Toast;

final class Audio466035$19 implements Runnable {
	final Audio466035 owner;
	
	Audio466035$19(Audio466035 paramAudio466035) {
		owner = paramAudio466035;
	}
	
	/**
	 * Duration 1 is Toast.LENGTH_LONG.
	 */
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
