/*
 * As an IntentService it handles intents one at a time on a worker thread. The result broadcast
 * goes through LocalBroadcastManager, so only receivers in this process get it.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME, registers the map it holds with AudioCacheService under
 * that name, and says LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Uses AudioCacheSaver's prefix, so the cache services agree on action and extra names.
	 */
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;

		try {
			// Nothing is registered when reading fails, so no new map follows a FILE_NOT_FOUND or
			// ERROR result.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PREFIX + "extra.FILENAME", filename);
		// MERGE_AND_DELETE is not acted on here; it is only passed on, defaulting to false, for
		// the receiver to use.
		done.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
