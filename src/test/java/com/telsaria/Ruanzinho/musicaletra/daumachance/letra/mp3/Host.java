/*
 * Plays the part of the Android system around the app in tests. The constructor runs AsyncTasks
 * inline, points the temp folder at the cache folder, maps asset descriptors to keys that playable
 * can register, and answers binds to AudioService. settleUntil loops: it idles the main looper and
 * starts every queued service intent through one ServiceController per class. It stops when the
 * condition holds or, without one, when nothing started, nothing is busy and the looper is idle,
 * and it fails after 20 seconds.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: runs the services the app starts, one instance
 * of each at a time as Android does, connects binds to AudioService's binder, and runs the main
 * looper until the app is quiet. Track info lookups run as they are asked for, and java.io.tmpdir
 * is the app's cache folder, as on Android.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	private int nextStartId = 1;

	Host() {
		// Every AsyncTask's work runs on the calling thread as soon as it is submitted.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Turns an asset descriptor into "asset@" plus its offset, the same key playable builds,
		// so ShadowMediaPlayer can match the two.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		// The AudioService behind this binder is the same instance that
		// service(AudioService.class) returns, because both come from the controller map.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				controller(AudioService.class).get().onBind(null));
	}

	/**
	 * Lets MediaPlayer play an asset for the given time; a track not made playable fails to play.
	 */
	void playable(String assetPath, int durationMillis) {
		try (AssetFileDescriptor descriptor = app.getAssets().openFd(assetPath)) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + descriptor.getStartOffset()),
					new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(Class<?> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService((Class<? extends Service>) serviceClass).create();
			services.put(serviceClass, controller);
		}
		return controller;
	}

	/**
	 * Stops a service as the system does; the next start or call makes a new one.
	 */
	void stop(Class<? extends Service> serviceClass) {
		// Throws if the service is not running, since remove then returns null.
		services.remove(serviceClass).destroy();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		return (T) controller(serviceClass).get();
	}

	/**
	 * Runs until the app is quiet: nothing left on the main looper, no service started and none
	 * still at work.
	 */
	void settle() {
		settleUntil(null);
	}

	/**
	 * Runs until the condition holds, whatever is still at work.
	 */
	void settleUntil(BooleanSupplier condition) {
		// Polls every 5 ms; the 20-second deadline turns a hang into a failed assertion.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean started = false;
			// started notes that at least one intent was delivered in this pass, so another pass
			// is needed before the app counts as quiet.
			for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; started = true) {
				start(intent);
			}
			if (condition != null ? condition.getAsBoolean()
					: !started && !busy() && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("The app did not settle");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void start(Intent intent) {
		try {
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			// Start ids rise across all services. Keeping the last one per class lets busy() tell
			// whether a stopSelf(id) covers the newest start.
			int startId = nextStartId++;
			lastStartIds.put(serviceClass, startId);
			controller(serviceClass).withIntent(intent).startCommand(0, startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A service that stops itself once its work is done is busy until it stops, with no start id
	 * or that of its last start; then it is destroyed.
	 */
	private boolean busy() {
		boolean busy = false;
		for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<Class<?>, ServiceController<? extends Service>> entry = i.next();
			Service service = entry.getValue().get();
			// Only IntentService and FileDownloader instances are checked, so other services never
			// make the host busy.
			if (!(service instanceof IntentService || service instanceof FileDownloader)) {
				continue;
			}
			ShadowService shadow = shadowOf(service);
			int last = lastStartIds.containsKey(entry.getKey()) ? lastStartIds.get(entry.getKey()) : 0;
			// A service counts as stopped after stopSelf with no id (0) or with its last start id;
			// an older id leaves it busy, for example stopSelf(3) after start 4.
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == last || shadow.getStopSelfId() == 0)) {
				entry.getValue().destroy();
				i.remove();
			} else {
				busy = true;
			}
		}
		return busy;
	}
}
