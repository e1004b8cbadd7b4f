/*
 * Keeps one CacheItem per track uri in a ConcurrentHashMap. Any setter creates the record on first
 * write, while getters never create one and return CacheItem.empty() for unknown or null keys.
 * setState notifies only on a real change, and setPath deletes the replaced file through
 * FileDeleter. writeTo and readFrom store all records as one JSON object keyed by uri, each value
 * holding state, path, downloaded and progress.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records by track uri. Cached files live in one folder, each under a name made from its
 * uri. A state change is told to stateListener; a file the map deletes itself, when a record is
 * given a new path, is reported to deleteListener.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The listeners are volatile so a listener set on one thread is seen by callbacks on another.
	 * Each use copies the listener to a local first, so it cannot become null between the check
	 * and the call.
	 */
	public volatile DeleteListener deleteListener;
	public volatile TrackInfoLoader.CacheControllerListener stateListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Get-or-create, used by every setter; getters avoid it so that reading never adds records.
	 */
	private CacheItem record(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// An unknown key gives the empty item rather than null, so getState and getPath need no
		// null checks.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public String getPath(String key) {
		return getItem(key).fileName;
	}

	/**
	 * A file is cached once it has been downloaded and kept, until it is deleted.
	 */
	public boolean isCached(String key) {
		CacheItem item = getItem(key);
		// A record that is flagged downloaded but has an empty path does not count as cached.
		return item.downloaded && item.fileName.length() > 0;
	}

	/**
	 * Android points java.io.tmpdir at the app's cache folder.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * The same uri always gets the same file, which keeps the uri's extension.
	 */
	public String createPath(String key) {
		// Example: for key .../song.mp3?x=1 the name is song.mp3?x=1, the dot is at 4, and
		// removing the ? and = leaves extension .mp3x1. A key with no slash uses the whole key,
		// and a name with no dot gets no extension.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
		// nameUUIDFromBytes makes a name-based (MD5) UUID from the uri's UTF-8 bytes, so the name
		// is stable between runs and holds no path characters.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
	}

	public void setState(String key, CacheItem.CacheState state) {
		CacheItem item = record(key);
		// Setting the same state again notifies no one; the listener runs on the caller's thread.
		if (item.state != state) {
			item.state = state;
			TrackInfoLoader.CacheControllerListener listener = stateListener;
			if (listener != null) {
				listener.onStateChanged(key, state);
			}
		}
	}

	/**
	 * The file of an earlier path of the record is deleted.
	 */
	public void setPath(final String key, String path) {
		CacheItem item = record(key);
		final String oldPath = item.fileName;
		item.fileName = path;
		// The old file is deleted only if the record had a path, that path differs from the new
		// one, and the file still exists. A first path, or a repeat of the same path, deletes
		// nothing.
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onFinished(boolean result) {
					// The listener is read when the delete finishes, not when it starts.
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(key, oldPath, result);
					}
				}
			}).execute(oldPath);
		}
	}

	public void setLocked(String key, boolean locked) {
		// Sets the downloaded flag that isCached checks.
		record(key).downloaded = locked;
	}

	public void setProgress(String key, int progress) {
		record(key).progress = progress;
	}

	/**
	 * The other map's records join this one and replace those of the same uri.
	 */
	public void merge(AudioCacheMap other) {
		// The record objects are shared, not copied, so later changes through either map show in
		// both.
		items.putAll(other.items);
	}

	/**
	 * Writes the records to a file of the app's own.
	 */
	void writeTo(Context context, String filename) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// The state is stored by its enum name, which readFrom turns back into the enum
				// with valueOf.
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("path", item.fileName)
						.put("downloaded", item.downloaded).put("progress", item.progress));
			}
			// MODE_PRIVATE replaces the whole file, so every write stores the complete record set.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException, so callers handle a single failure type.
			throw new IOException(e);
		}
	}

	/**
	 * Reads a map writeTo wrote; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap readFrom(Context context, String filename) throws IOException {
		// FileNotFoundException from openFileInput is not caught here, so it reaches the caller
		// unchanged.
		try (FileInputStream in = context.openFileInput(filename)) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			AudioCacheMap map = new AudioCacheMap(null);
			JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject record = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// reported below as a file that is not a cache map.
				item.state = CacheItem.CacheState.valueOf(record.getString("state"));
				item.fileName = record.getString("path");
				item.downloaded = record.getBoolean("downloaded");
				item.progress = record.getInt("progress");
				// Records go straight into items, so loading fires no state listener and deletes
				// no files.
				map.items.put(key, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(filename + " is not a cache map", e);
		}
	}
}
