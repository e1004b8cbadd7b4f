package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.widget.Toast;

final class Audio466233$19 implements Runnable {
	final Audio466233 owner;
	
	Audio466233$19(Audio466233 paramAudio466233) {
		owner = paramAudio466233;
	}
	
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
