/*
 * Holds an ordered list of AudioItems, a shuffle order of their indices and a current index, and
 * moves through them with advance and previous according to the shuffle and repeat modes.
 * PlaylistBuilder gathers items from resource arrays, expanding M3U entries from assets or over
 * HTTP, and build() copies them into a new Playlist. PlaylistFile saves a playlist with its order
 * and index as JSON in private app storage and restores it. Asset expansion reads through the
 * static appContext, which only the Context builder constructor sets, so such a builder must exist
 * first.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in the order the screen lists them, with the order they play in when
 * shuffled and the index of the current track. The id is the playlist's path; its folder, the part
 * before the first '/', holds its asset tracks.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL is a next asked for by the user; TRACK_ENDED follows the end of a track and obeys the
	 * repeat mode.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * Assets are read from the application, which the builder that a screen makes remembers, so that
	 * a manager's builder can expand asset playlists too.
	 */
	private static Context appContext;

	public final String id;
	public final String title;
	public final String folder;
	public String description;
	public String creator;
	public String info;
	public String image;
	public String dateModified;
	public String version;
	public String checkSum;
	public String modifiedBy;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/**
	 * A permutation of 0..size-1 that is used only under SHUFFLE; shuffle() keeps the current
	 * index at its head.
	 */
	private List<Integer> order;
	/**
	 * This is -1 for an empty playlist and a valid index otherwise; setCurrentIndex ignores
	 * out-of-range values, so it can't become invalid.
	 */
	private int currentIndex;

	/**
	 * Keeps the list it is given rather than a copy; build() and PlaylistFile pass in a fresh
	 * list.
	 */
	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = folderOf(id);
		this.items = items;
		this.order = sequence(items.size());
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * The part of a playlist path before its first '/'.
	 */
	private static String folderOf(String path) {
		// For example, rock/best gives rock, and an id with no slash gives the empty string.
		return path.indexOf('/') >= 0 ? path.substring(0, path.indexOf('/')) : "";
	}

	/**
	 * Where an asset track of the folder lies among the app's assets.
	 */
	static String assetPath(String folder, String uri) {
		// For example, folder rock and uri a.mp3 give rock/a.mp3; a null or empty folder leaves
		// the uri as it is.
		return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
	}

	private static List<Integer> sequence(int size) {
		List<Integer> sequence = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * True when one of the files is an M3U playlist, which expansion replaces by the tracks it
	 * lists.
	 */
	public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
		for (String file : context.getResources().getStringArray(filesId)) {
			if (isM3u(file)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isM3u(String file) {
		String name = file.toLowerCase();
		// The check is case-insensitive, so Live.M3U8 counts.
		return name.endsWith(".m3u") || name.endsWith(".m3u8");
	}

	/**
	 * Playlists are shared by the screens and AudioService without locks, so they change hands on
	 * the main thread only.
	 */
	public static void verifyState() {
		// On a plain worker thread, myLooper() is null, which also fails this check.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists change hands on the main thread only");
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indices, including the -1 of an empty playlist, return null instead of
		// throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// Validity is checked as well, so -1 never matches, even when an empty playlist's current
		// index is -1.
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		// The first match wins, so with duplicates the lowest index is returned; the result is -1
		// when nothing matches.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Compares only the uri strings; the first equal one wins.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Identity is the id alone, so two playlists built from the same path count as the same
		// even when their tracks differ.
		return other != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks, on the same current track.
	 */
	public boolean isIdenticalTo(Playlist other) {
		// Tracks are compared by their uri lists in list order, so titles and other metadata may
		// differ.
		return other == this || (isSamePlaylist(other) && currentIndex == other.currentIndex
				&& uris().equals(other.uris()));
	}

	/**
	 * The same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// order is compared even when neither playlist is shuffled.
		return other != null && uris().equals(other.uris()) && order.equals(other.order);
	}

	private List<String> uris() {
		List<String> uris = new ArrayList<>(items.size());
		for (AudioItem item : items) {
			uris.add(item.uri);
		}
		return uris;
	}

	/**
	 * A new random play order that starts with the current track.
	 */
	public void shuffle() {
		// Permutes the stored order in place, then moves the current index to the front. For
		// example, order [2,0,1] with current 1 becomes [1,2,0].
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove the value rather than the element at that
			// position.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private List<Integer> playOrder() {
		// Sequential play builds a fresh 0..n-1 list on each call, so the stored shuffle order
		// survives for when SHUFFLE is turned back on.
		return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence(items.size());
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again under ONE_TRACK,
	 * and after the last one the playlist wraps under ALL_TRACKS and stops under OFF; a manual next
	 * always wraps. Returns false when there is no next track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only when a track ended on its own; the index stays the same and true
		// tells the caller to play it again.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) + 1;
		// For example, sequential with 3 tracks and current 2: position 3 >= 3, so TRACK_ENDED
		// under OFF returns false, while ALL_TRACKS or MANUAL go to index 0.
		if (position >= playOrder.size()) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) - 1;
		// For example, at play position 0 the result is -1, which wraps to the last position; the
		// repeat mode is not consulted here.
		currentIndex = playOrder.get(position < 0 ? playOrder.size() - 1 : position);
	}

	/**
	 * Builds a playlist from the screens' four resource arrays, or by expansion, where each M3U
	 * entry is replaced by the tracks it lists. An asset M3U is read from the playlist folder, any
	 * other over HTTP.
	 */
	public static class PlaylistBuilder {
		private enum State { PENDING, RUNNING, DONE }

		public String path;
		public String title;
		public String description;
		public String creator;
		public String info;
		public String image;
		public String dateModified;
		public String version;
		public String checkSum;
		public String modifiedBy;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			// Only records the application context for later asset reads. path and title stay
			// null, so build() gives the id "".
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String title) {
			this.path = id;
			this.title = title;
		}

		/**
		 * The tracks as the arrays give them, with no expansion.
		 */
		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId,
				int descriptionsId, int trackTypesId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(trackTypesId);
			for (int i = 0; i < files.length; i++) {
				// All four arrays are walked by the length of files, so the others must be at
				// least that long.
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.ItemType.fromName(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks, expanding each M3U entry. A list that can't be read fails the whole
		 * build; a cancel stops between entries.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// The state goes to RUNNING and then to DONE even after a failure or a cancel, so
			// isRunning is false once this returns.
			state = State.RUNNING;
			String folder = folderOf(path);
			try {
				// cancelled is volatile and checked before each entry, so cancel() from another
				// thread takes effect at the next entry. A failure from an earlier call skips
				// every entry.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.ItemType type = AudioItem.ItemType.fromName(types[i]);
					if (!isM3u(files[i])) {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					} else if (type == AudioItem.ItemType.ASSET) {
						// dir is the list's own folder with a trailing slash, for example lists/
						// for lists/jazz.m3u. Its relative entries get this prefix.
						String dir = files[i].lastIndexOf('/') >= 0 ? files[i].substring(0, files[i].lastIndexOf('/') + 1) : "";
						// An asset list is opened under the playlist's folder, through the static
						// appContext.
						InputStream in = appContext.getAssets().open(assetPath(folder, files[i]));
						addM3uEntries(readText(in), null, dir);
					} else {
						HttpURLConnection connection = (HttpURLConnection) new URL(files[i]).openConnection();
						try {
							if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
								// A reply other than 200 fails the whole build through the catch
								// below.
								throw new IOException("HTTP " + connection.getResponseCode() + " for " + files[i]);
							}
							// The list's URL is the base against which its relative entries
							// resolve.
							addM3uEntries(readText(connection.getInputStream()), new URL(files[i]), "");
						} finally {
							connection.disconnect();
						}
					}
				}
			} catch (IOException e) {
				// An IOException anywhere marks the builder failed, and build() then returns null
				// instead of a partial playlist.
				e.printStackTrace();
				failed = true;
			}
			state = State.DONE;
			return this;
		}

		/**
		 * Each entry takes its title from the #EXTINF line before it, or from its file name. Relative
		 * entries of a remote list resolve against its URL; a remote entry of unknown length (-1) is
		 * a live stream.
		 */
		private void addM3uEntries(String text, URL base, String dir) throws IOException {
			String entryTitle = null;
			boolean live = false;
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// The duration sits between the 8 characters of #EXTINF: and the comma. A
					// leading minus, as in #EXTINF:-1,Radio, marks the next entry as live.
					live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
					entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					// With a base, a relative line resolves to the list's folder on the same
					// server; an absolute line stays as it is.
					String uri = base != null ? new URL(base, line).toString() : line;
					boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
					// A non-remote entry is ASSET, a remote one with a negative duration is
					// STREAM, and any other is URL; so a remote list's relative entries always
					// become URL or STREAM.
					AudioItem.ItemType type = !remote ? AudioItem.ItemType.ASSET
							: live ? AudioItem.ItemType.STREAM : AudioItem.ItemType.URL;
					String name = entryTitle != null ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
					items.add(new AudioItem(name, "", remote ? uri : dir + uri, type));
					// The title and the live flag are reset after each entry, so they apply only
					// to the entry right after their #EXTINF line.
					entryTitle = null;
					live = false;
				}
			}
		}

		private String readText(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel stops the read early, and the caller still parses the text read so far.
				for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		/**
		 * The playlist, in a new shuffled order under SHUFFLE, or null when a list could not be read.
		 */
		public Playlist build() {
			if (failed) {
				return null;
			}
			String id = path != null ? path : "";
			// Without a title, the id after its first '/' is used, so rock/best gives best. An id
			// with no '/' gives the whole id, since indexOf is -1.
			Playlist playlist = new Playlist(id, title != null ? title : id.substring(id.indexOf('/') + 1),
					new ArrayList<>(items));
			playlist.description = description;
			playlist.creator = creator;
			playlist.info = info;
			playlist.image = image;
			playlist.dateModified = dateModified;
			playlist.version = version;
			playlist.checkSum = checkSum;
			playlist.modifiedBy = modifiedBy;
			playlist.shuffleMode = shuffleMode;
			// Only SHUFFLE reshuffles, and when there are tracks, track 0 is put first.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was written.
	 */
	public static class PlaylistFile {
		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile FileState state = FileState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing one throws FileNotFoundException and one that is not a playlist
		 * IOException.
		 */
		public void open(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			String text;
			try (FileInputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// state is volatile, so another thread that sets the public state to CANCELLED
				// stops the read at the next buffer; open then returns and leaves playlist
				// unchanged.
				for (int n; state != FileState.CANCELLED && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				text = new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
			if (state == FileState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// timestamp, items, id, title, shuffleMode, repeatMode, currentIndex and order are
				// required. The optional playlist strings default to null and the item extras to
				// empty strings.
				timestamp = json.getLong("timestamp");
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("title"), track.optString("description"),
							track.getString("uri"), AudioItem.ItemType.fromName(track.getString("type")));
					item.album = track.optString("album");
					item.artist = track.optString("artist");
					item.year = track.optString("year");
					items.add(item);
				}
				playlist = new Playlist(json.getString("id"), json.getString("title"), items);
				playlist.description = json.optString("description", null);
				playlist.creator = json.optString("creator", null);
				playlist.info = json.optString("info", null);
				playlist.image = json.optString("image", null);
				playlist.dateModified = json.optString("dateModified", null);
				playlist.version = json.optString("version", null);
				playlist.checkSum = json.optString("checkSum", null);
				playlist.modifiedBy = json.optString("modifiedBy", null);
				// valueOf throws IllegalArgumentException on an unknown name, which the catch
				// turns into an IOException.
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// An out-of-range saved index is ignored, which leaves the constructor's 0, or -1
				// when there are no items.
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				JSONArray order = json.getJSONArray("order");
				// A saved order of the wrong length is skipped, which leaves the sequential order
				// from the constructor.
				if (order.length() == items.size()) {
					for (int i = 0; i < order.length(); i++) {
						// PlaylistFile is nested in Playlist, so it can write the private order
						// list directly.
						playlist.order.set(i, order.getInt(i));
					}
				}
				state = FileState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
				throw new IOException(filename + " is not a playlist", e);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				// This is the time of writing, not the playlist's dateModified.
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				// JSONObject.put with a null value leaves the key out, and open reads a missing
				// key back as null through optString.
				json.put("description", playlist.description);
				json.put("creator", playlist.creator);
				json.put("info", playlist.info);
				json.put("image", playlist.image);
				json.put("dateModified", playlist.dateModified);
				json.put("version", playlist.version);
				json.put("checkSum", playlist.checkSum);
				json.put("modifiedBy", playlist.modifiedBy);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				// Stores the play order as numbers for open to restore when the lengths match.
				json.put("order", new JSONArray(playlist.order));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type.name()).put("album", item.album)
							.put("artist", item.artist).put("year", item.year));
				}
				json.put("items", tracks);
				// MODE_PRIVATE replaces any existing file with the same name.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = FileState.DONE;
			} catch (JSONException | IOException e) {
				state = FileState.FAILED;
				// JSON errors are wrapped, so callers see only IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}
	}
}
