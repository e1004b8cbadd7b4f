/*
 * A single-method receiver for the TrackDetails a lookup produces.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

/**
 * Gets the tags AssetInfoTask or FileInfoTask read, on the main thread.
 */
public interface TrackDetailsCallback {
	void onTrackDetails(TrackDetails details);
}
