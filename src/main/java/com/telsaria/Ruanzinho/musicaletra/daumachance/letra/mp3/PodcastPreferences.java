/*
 * Reads the playback mode from the default shared preferences under the key playback_mode.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The stored playback mode, STREAM when none is stored.
	 */
	public static PlaybackMode getPlaybackMode(Context context) {
		// valueOf throws on a stored name that is not a PlaybackMode constant.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("playback_mode", PlaybackMode.STREAM.name()));
	}
}
