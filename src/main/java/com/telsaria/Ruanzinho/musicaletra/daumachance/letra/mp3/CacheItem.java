/*
 * A mutable record with public fields for one track in the cache. A new record, which is all
 * empty() returns, is in state NONE with an empty file name, is not downloaded and has zero
 * progress.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

/**
 * The cache's record of one track: what is happening to it, where its file is, whether that file
 * is kept (downloaded), and how many bytes of it have arrived.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean downloaded;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
