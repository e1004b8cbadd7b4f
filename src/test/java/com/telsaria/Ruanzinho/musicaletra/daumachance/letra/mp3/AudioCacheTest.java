/*
 * Drives AudioCacheService through real intents against LocalServer, with Host running started
 * services and the main looper until quiet. A local receiver records the last word of every cache
 * broadcast, so tests can assert the exact sequence. The cases are a download cached once and then
 * deleted, an HTML answer and a 404 that end in errors, a gated download cancelled midway, and a
 * cache map saved, read back by a new instance and merged with an older file.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Every action and extra is this prefix plus a suffix, and the service must use the very same
	 * strings.
	 */
	private static final String PREFIX = "com.example.lyrics.musicaletra.daumachance.letra.mp3.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Filled from a Random seeded with 7 in listen(), so every run serves the same 98304 bytes,
	 * which can be compared byte for byte.
	 */
	private final byte[] song = new byte[96 * 1024];
	private LocalServer server;

	@Before
	public void listen() throws Exception {
		new Random(7).nextBytes(song);
		server = new LocalServer();
		IntentFilter filter = new IntentFilter();
		for (String event : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, such as "DOWNLOADED".
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Settles after starting, so by the time this returns the command has run and its broadcasts
	 * are recorded.
	 */
	private void send(String action, String uri) {
		app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", uri));
		host.settle();
	}

	private AudioCacheService cache() {
		// Goes through Host, so it returns the instance that handled the intents, or creates one
		// if none is running.
		return host.service(AudioCacheService.class);
	}

	@Test
	public void downloadedTrackIsCachedOnceThenDeleted() throws Exception {
		server.serve("/song.mp3", 200, "audio/mpeg", song, null);
		String uri = server.url("/song.mp3");
		send("DOWNLOAD", uri);

		assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(uri).state);
		File file = new File(cache().getCachedPath(uri));
		assertArrayEquals(song, Files.readAllBytes(file.toPath()));
		assertTrue(broadcasts.contains("DOWNLOADING") && broadcasts.contains("DOWNLOADED"));

		broadcasts.clear();
		// A second request for a cached uri must not reach the server (one hit in total) and must
		// leave no download notification.
		send("DOWNLOAD", uri);
		assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
		assertEquals(1, server.hits("/song.mp3"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		send("DELETE", uri);
		assertFalse(file.exists());
		assertFalse(cache().isCached(uri));
		assertTrue(broadcasts.contains("DELETED"));
	}

	@Test
	public void htmlAnswerAndMissingFileEndInErrors() {
		// A 200 answer with an HTML content type still has to end as an error, with no file left
		// behind.
		server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html>sign in</html>");
		send("DOWNLOAD", server.url("/page.mp3"));
		send("DOWNLOAD", server.url("/missing.mp3"));

		assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(server.url("/page.mp3")).state);
		assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(server.url("/missing.mp3")).state);
		assertEquals(List.of("ERROR", "ERROR"), broadcasts);
		assertFalse(new File(cache().getCachedPath(server.url("/page.mp3"))).exists());
	}

	@Test
	public void downloadShowsItsProgressAndCanBeCancelled() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// The gate holds back the second half of the song, keeping the download in DOWNLOADING
		// long enough to watch its progress and cancel it.
		server.serve("/long.mp3", 200, "audio/mpeg", song, gate);
		final String uri = server.url("/long.mp3");
		app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", uri));
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.settleUntil(() -> {
			Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getCacheItem(uri).state);
		// The progress maximum is the full Content-Length, 98304 bytes.
		assertEquals(song.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
				.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		cache().cancelDownload(uri);
		// Waits until no start request is pending, then opens the gate so that the server's
		// handler can return.
		host.settleUntil(() -> shadowOf(app).peekNextStartedService() == null);
		gate.countDown();
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(uri).state);
		assertFalse(new File(cache().getCachedPath(uri)).exists());
	}

	@Test
	public void cacheFileIsSavedAndLoadedAgainAndAnOldOneMergedIn() throws Exception {
		server.serve("/saved.mp3", 200, "audio/mpeg", song, null);
		String uri = server.url("/saved.mp3");
		cache().switchTo("saved_cache.dat");
		host.settle();
		send("DOWNLOAD", uri);
		assertTrue(broadcasts.contains("SAVED"));

		// An older cache map is built by hand, pointing another uri at the same file and locking
		// it, then written to old_cache.dat.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("http://old.example/a.mp3", cache().getCachedPath(uri));
		old.setLocked("http://old.example/a.mp3", true);
		old.writeTo(app, "old_cache.dat");
		// Stores null under saved_cache.dat and destroys the service before a fresh instance
		// switches to that name again.
		AudioCacheService.putCacheMap("saved_cache.dat", null);
		host.stop(AudioCacheService.class);
		AudioCacheService restarted = cache();
		restarted.switchTo("saved_cache.dat");
		host.settle();
		assertTrue(restarted.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);

		restarted.loadAndMerge("old_cache.dat");
		host.settle();
		assertTrue(restarted.isCached("http://old.example/a.mp3"));
		assertTrue(restarted.isCached(uri));
		assertFalse(app.getFileStreamPath("old_cache.dat").exists());
	}
}
