/*
 * An Android service that runs one HTTP download per distinct source URI and reports each stage as
 * a local broadcast. onStartCommand puts a cancel flag for the URI into the static running map and
 * hands the intent to a worker thread. The worker's download() calls fetch to write a .part file,
 * renames that file onto the target, then removes its map entry and stops the service once the map
 * is empty. The CANCEL action only sets the flag, which the copy loop checks between reads. Every
 * broadcast is built by reply(), so a listener can match it to its request.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each on a thread of its own, and says DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. An answer of an unacceptable MIME type is an
 * error; an existing file is kept unless OVERWRITE is set. The CANCEL action stops the download of
 * FROM_URI. The service stops once no download is under way.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = AudioCacheSaver.PREFIX;
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final long PROGRESS_INTERVAL_MILLIS = 250L;

	/**
	 * The cancel flags of the downloads under way, by uri.
	 */
	private static final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();
	/**
	 * An unbounded pool, so each accepted request gets its own thread and downloads of different
	 * URIs run at the same time.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String uri = intent.getStringExtra(EXTRA_FROM_URI);

		// A cancel for a URI that is not downloading stops the service only when nothing is
		// running, so a stray cancel can't end other downloads.
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			AtomicBoolean cancelled = uri != null ? running.get(uri) : null;
			if (cancelled != null) {
				cancelled.set(true);
			} else if (running.isEmpty()) {
				stopSelf();
			}
		} else if (uri != null && !running.containsKey(uri)) {
			final AtomicBoolean cancelled = new AtomicBoolean();
			running.put(uri, cancelled);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, cancelled);
					// The entry is removed only after download() has returned, whatever the
					// outcome. After its final broadcast the same URI can be requested again.
					running.remove(intent.getStringExtra(EXTRA_FROM_URI));
					if (running.isEmpty()) {
						stopSelf();
					}
				}
			});
		}
		// If the process is killed, the service is not restarted, so onStartCommand is never
		// handed a null intent.
		return START_NOT_STICKY;
	}

	private void download(Intent request, AtomicBoolean cancelled) {
		String uri = request.getStringExtra(EXTRA_FROM_URI);
		File target = new File(request.getStringExtra(EXTRA_TO_PATH));
		// Bytes go to the target path plus .part, and only a fetch that ends without an exception
		// or a cancel is renamed onto the target.
		File part = new File(target.getPath() + ".part");

		try {
			// An existing target is reported DOWNLOADED at once, with no fetch, unless OVERWRITE
			// is true.
			if (!target.exists() || request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
				fetch(request, uri, part, cancelled);
				// A cancel during the copy makes fetch return normally, so the flag is checked
				// here so that the partial file is deleted instead of renamed.
				if (cancelled.get()) {
					part.delete();
					send(reply(request, "CANCELLED"));
					return;
				}
				if (!part.renameTo(target)) {
					throw new IOException("Unable to write " + target);
				}
			}
			Intent done = reply(request, "DOWNLOADED");
			// AUTOPLAY and AUTOPLAY_INTENT are copied from the request, so the listener gets them
			// back with DOWNLOADED.
			done.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
			done.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
			send(done);
		} catch (IOException e) {
			// Any I/O failure, including a bad HTTP status or a refused MIME type raised by fetch,
			// deletes the partial file and reports ERROR with the exception's message.
			part.delete();
			Intent error = reply(request, "ERROR");
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
			send(error);
		}
	}

	private void fetch(Intent request, String uri, File part, AtomicBoolean cancelled) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		try {
			// Only 200 is accepted; any other code becomes an IOException that carries the code
			// and the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String mimeType = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (mimeType != null && refused != null) {
				for (String type : refused) {
					// A prefix match on the lowercased type, so a refused entry of text/ rejects a
					// type of text/html with a charset. The entries must be given in lower case to
					// match.
					if (mimeType.toLowerCase().startsWith(type)) {
						throw new IOException("Unacceptable content type " + mimeType);
					}
				}
			}
			// DOWNLOADING is sent only once the status and type checks have passed.
			send(reply(request, "DOWNLOADING"));
			// The value is -1 when the server gives no length, and it is passed on as TOTAL_BYTES
			// unchanged.
			long total = connection.getContentLength();
			long received = 0;
			long lastProgress = 0;
			// Creates the target's folder so that FileOutputStream can open the part file.
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16 * 1024];
				// The cancel flag is checked before each read, so a cancel takes effect within one
				// 16 KB buffer. The loop also ends when read returns 0 or -1.
				for (int n; !cancelled.get() && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					received += n;
					// Progress is sent at most once per 250 ms. lastProgress starts at 0, so the
					// first chunk always reports; with a chunk every 100 ms, about every third
					// chunk sends one.
					if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = System.currentTimeMillis();
						Intent progress = reply(request, "PROGRESS");
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", received);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
		} finally {
			// Disconnects whether fetch succeeds or throws.
			connection.disconnect();
		}
	}

	/**
	 * A broadcast about the request, naming its uri, its target and its cache file.
	 */
	private static Intent reply(Intent request, String event) {
		// The action is PREFIX plus FileDownloader.broadcast. plus the event name, for example
		// ending in broadcast.PROGRESS.
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent) {
		// Local broadcasts reach only receivers within this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
