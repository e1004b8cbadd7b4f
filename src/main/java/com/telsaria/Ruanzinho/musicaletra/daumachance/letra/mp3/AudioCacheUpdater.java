/*
 * Takes the map registered for the file, or else reads it from disk, or else starts an empty one
 * when the file does not exist, and registers it. It then marks the key's record with the new
 * path, downloaded and DOWNLOADED, and writes the whole map back. The broadcast starts as SAVED
 * and is switched to ERROR on any IOException.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file other than the current one, and saves
 * that file, in the foreground. Says SAVED with the download's autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");

		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					// A malformed file throws IOException out of the whole update, which gives
					// ERROR; only a missing file starts a new map.
					map = AudioCacheMap.readFrom(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
				// The map is registered before the update, so later lookups find it even if
				// writing fails.
				AudioCacheService.putCacheMap(filename, map);
			}
			// setPath may delete the record's previous file. The result goes to the map's delete
			// listener, which is null for a map read or created here.
			map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.setLocked(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.writeTo(this, filename);
			// The request's extras are copied only on success, so an ERROR broadcast does not
			// carry them.
			done.putExtras(intent);
		} catch (IOException e) {
			e.printStackTrace();
			done.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY is added in both outcomes, so an ERROR broadcast still names the track.
		done.putExtra(PREFIX + "extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
