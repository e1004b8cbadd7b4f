/*
 * onStartCommand puts the service in the foreground before each intent is queued. onHandleIntent,
 * on the worker thread, looks the map up by filename, writes it and broadcasts the result within
 * the process. A filename with no registered map gives ERROR without touching the file. PREFIX is
 * shared with the loader and the updater, so all three use the same action and extra names.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService registered under FILENAME to the app's file of that
 * name, in the foreground, and says SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	static final String PREFIX = "com.example.lyrics.musicaletra.daumachance.letra.mp3.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache's foreground work, on the channel AudioCacheService makes.
	 */
	static Notification foregroundNotification(Context context) {
		// The channel id must match the channel AudioCacheService creates; on platforms with
		// notification channels, a notification sent to an unknown channel is not shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, before the intent joins the worker queue. AudioCacheUpdater uses
		// the same notification id, so the two services share a single notification.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";

		if (map != null) {
			try {
				map.writeTo(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The filename is passed back so a receiver can tell which file the result belongs to.
		Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
