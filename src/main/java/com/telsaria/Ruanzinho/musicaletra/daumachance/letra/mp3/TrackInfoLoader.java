/*
 * Holds only the nested listener, which gets a track's key and its new cache state.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

/**
 * What the track cache knows of a track.
 */
public interface TrackInfoLoader {
	/**
	 * Told of each change of a track's cache state.
	 */
	interface CacheControllerListener {
		void onStateChanged(String key, CacheItem.CacheState state);
	}
}
