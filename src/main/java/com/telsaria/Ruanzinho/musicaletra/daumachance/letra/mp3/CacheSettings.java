/*
 * Fixed switches for the track cache: caching is on and automatic download is off. The private
 * constructor leaves the static getters as the only way to read them.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

/**
 * The track cache switches, in one place.
 */
public final class CacheSettings {
	private static final boolean CACHE_ENABLED = true;
	private static final boolean AUTO_DOWNLOAD_ENABLED = false;

	private CacheSettings() {
	}

	/**
	 * Whether tracks are kept in the cache folder at all.
	 */
	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	/**
	 * Whether queued tracks are downloaded without being asked for.
	 */
	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD_ENABLED;
	}
}
