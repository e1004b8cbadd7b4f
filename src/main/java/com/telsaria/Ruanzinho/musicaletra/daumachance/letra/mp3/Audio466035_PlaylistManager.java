/*
 * Loads, expands and saves one playlist as an IntentService, so each request runs in order on a
 * worker thread through onHandleIntent. Progress is kept in the volatile status field and mirrored
 * into SharedPreferences under "STATUS", which lets the static isLoading, isSaving and isExpanding
 * helpers query it from any ContextWrapper without the service instance. Results and failures
 * leave as local broadcasts. The loaded or expanded playlist is held in a static field shared with
 * callers through getCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main
 * thread, setting flags and loader state that the worker checks after loading or expanding.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466035_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives the service instance; replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Audio466035_PlaylistManager() {
		super("Audio466035_PlaylistManager");
	}
	
	/**
	 * Used to build action and broadcast names, and with its trailing dot removed as the
	 * SharedPreferences file name.
	 */
	public static String getActionPrefix() {
		return "com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0; without this extra, onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(getActionPrefix()
				+ "action.LOAD", null, context,
				Audio466035_PlaylistManager.class);
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, because an expansion can
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null with status left at LOADING when the loader reports cancellation or failure.
	 * Example: maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now gives age > maxAge,
	 * so STALE and null; a timestamp in the future gives negative age and is also STALE. On
	 * success AudioService is notified before the playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Captured before open so the time spent reading does not count toward the age.
				long now = java.lang.System.currentTimeMillis();
				playlistLoader.open(this,
						filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all leave saved false and end
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.write(this,
						filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Add extra data - the filename to which the playlist was saved
				intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries whatever setStatus last stored, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any onHandleIntent, since every branch may broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish; a load or expansion that is running or pending is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		// LOAD: set LOADING, read the file, then send PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an
		// error broadcast.
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME");
			final long maxAge = intent.getLongExtra(
					"com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
			// A missing or empty filename fails at once without touching the loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation wins over any result, so a playlist read before the cancel is dropped.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent respIntent = new Intent();
					respIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					respIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					// Add extra data - the filename from where the playlist was
					// loaded
					// and the id of the playlist
					respIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME",
							filename);
					respIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(respIntent);
				}
			} else {
				// STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
				// reported cancellation or failure without throwing.
				Intent respIntent = new Intent();
				respIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				respIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Add extra data - the status and the filename
				respIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.STATUS", status.name());
				respIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(respIntent);
				return;
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// Expands the current in-memory playlist
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the in-memory playlist, so a LOAD must have succeeded first.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			// Each of the four IDs must name a string array resource; a missing extra leaves 0,
			// which getStringArray rejects by throwing Resources.NotFoundException.
			final int extraFilesId = intent.getIntExtra(
					"com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
			final int extraTitlesId = intent.getIntExtra(
					"com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int extraDescriptionsId = intent.getIntExtra(
					"com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int extraTrackTypesId = intent.getIntExtra(
					"com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String extraFilename = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean shouldSave = !"".equals(extraFilename)
					&& intent.getBooleanExtra(
							"com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				// Cancelled before the expansion started
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
			} else if (oldPlaylist != null) {
				// Get the four string array resources
				Resources res = getResources();
				if (res != null) {
					// The builder gets the old id, title and metadata; its tracks come from the
					// four arrays passed to addTracks.
					playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
							oldPlaylist.title);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(extraFilesId);
						String[] titles = res.getStringArray(extraTitlesId);
						String[] descriptions = res
								.getStringArray(extraDescriptionsId);
						String[] trackTypes = res
								.getStringArray(extraTrackTypesId);
						playlistExpander.description = oldPlaylist.description;
						playlistExpander.creator = oldPlaylist.creator;
						playlistExpander.info = oldPlaylist.info;
						playlistExpander.image = oldPlaylist.image;
						playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
						expandedPlaylist = playlistExpander.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, since cancel() can run on the main thread while addTracks is
			// working.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// The expansion has been cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// Order: AudioService gets the new playlist first, then the static playlist is
				// replaced and PLAYLIST_EXPANDED sent, and only then the optional save runs.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. The current playlist is replaced
				// after that.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent respIntent = new Intent();
					respIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					respIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					respIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcaster.sendBroadcast(respIntent);
				}
				if (shouldSave) {
					savePlaylist(expandedPlaylist, extraFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// Saves whatever currentPlaylist holds; when it is null savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL")
					.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any load or expansion
				// still marked running or pending.
				stopSelf();
			}
		}
		// The superclass queues the intent, so the CANCEL intent also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
