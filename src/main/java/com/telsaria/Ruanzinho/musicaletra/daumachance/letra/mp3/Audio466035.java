/*
 * Runs one audio playlist screen that shows the tracks in a list, drives a bound playback service
 * and mirrors its state in play/pause buttons, a seek bar and time labels. The playlist is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * separate Audio466035_PlaylistManager service and saved to a JSON file. Both paths share the
 * playlist object through that manager's static current-playlist slot. Results come back as local
 * broadcasts to the receivers registered in onStart and removed in onStop, while the audio service
 * connection also reconciles its playlist with this screen's. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service playlist. A per-track
 * context menu offers info dialogs, setting a track as ringtone, notification or alarm after
 * permission checks, sharing, and download or cache actions.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio466035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns broadcasts from the audio service into UI updates: state changes, seek position ticks,
	 * now-playing text and error messages. It is registered with the local broadcast manager in
	 * onStart and unregistered in onStop, so nothing reaches a stopped screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service is shared by every playlist screen, so any broadcast that concerns
			// another playlist is dropped here rather than overwriting this screen's controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.STATE");
				intent.getIntExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the STATE extra is missing,
				// so the sender must always supply a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing refreshes the title from the service, shows the pause button and
					// resets the seek bar and clock to zero before any position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Playing re-reads duration, position and title through updatePlayerUi, which
					// also schedules the one-second progress tick, and ends any pause blinking.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					// Paused keeps the position but starts the blink controller, whose runnable
					// toggles the current-time label between visible and invisible on each tick.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					// onStop nulls the cached seek bar, so a Stopped broadcast that arrives after
					// a restart looks the view up again before resetting it.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();

						// The title is blanked only when it is not already the no-track
						// placeholder, so a stop that follows an idle screen keeps that
						// placeholder visible.
						if (statusText != null &&
								!statusText.equals(Audio466035.this.getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Rows draw per-track state, so the whole list is redrawn after every state
				// change; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same units as the seek bar maximum, which
				// updatePlayerUi sets from getDuration, so it can be applied directly.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no-track string. Otherwise, if the service
				// is stopped and the title is not the placeholder, the text is replaced by an
				// empty string so a stopped player shows no stale track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged; a present one replaces it
				// until the next text or state broadcast.
				String errorMessage = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the playlist from the
	 * manager's static slot, NOT_LOADED falls back to expanding from resources, and an expanding
	 * error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service's
				// playlist with the old one; it is also true when the service has no playlist yet,
				// letting the new playlist be handed over.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio466035_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					// The stored shuffle and repeat preferences are reapplied to the adopted
					// playlist, so the preference wins over whatever modes the loaded file
					// carried.
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					connectPlaylistIfServiceBound();
					setupList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back to the file at once; the EXPANDED branch
					// skips this because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylistFile();
					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays through the manager's expand action.
				expandPlaylist();
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio466035_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					connectPlaylistIfServiceBound();
					setupList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is stopped even when the manager's slot holds no playlist, so a
				// failed expansion never leaves the menu item spinning.
				stopRefreshAnimation();
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.STATUS");

				if (errorStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
					// other string.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					// Only an expansion failure touches the UI, because only expansion starts the
					// refresh animation; load and save errors leave the screen as it is.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track records with files on disk and with the audio
	 * service's current playback, off the main thread. doInBackground reports whether any record
	 * changed, and onPostExecute then redraws the list. The activity field must be assigned before
	 * execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio466035 activity;

		@Override
		protected final Object doInBackground(Object[] items) {
			boolean changed = false;

			// Both the playlist and a bound cache service are needed; without them the task
			// reports no change.
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				boolean saveEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, playingItem is AudioItem.empty();
					// every later use of isPlayingItem is also gated by isPlaying, so no row of
					// this playlist is marked as playing.
					AudioItem playingItem = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();

					// The loop checks isCancelled each pass, so cancelling the task in onStop ends
					// the scan early and reports only the changes already made.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);

							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A record marked downloaded stays downloaded only while saving is enabled
								// and its file still exists. Otherwise the flag is cleared, so the
								// row no longer claims a local copy.
								if (cacheItem.downloaded) {
									boolean saveFileExists = saveEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(uri)).exists();

									if (!saveFileExists) {
										activity.cacheService.setLocked(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in state DOWNLOADED without the downloaded flag is
									// locked when its saved file exists and reset to NONE when it
									// does not; changed is set either way.
									boolean saveFileExists = saveEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(uri)).exists();

									if (saveFileExists) {
										activity.cacheService.setLocked(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download enabled, queued tracks are downloaded now,
								// but only downloadable non-stream items; streams are never
								// fetched.
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on a track that is not the one
									// the service is playing from this playlist is stale and is
									// downgraded to STOPPED.
									if (!isPlaying || !isPlayingItem) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing track's record is set from the service even when the
							// cache does not track its uri: STREAMING or PLAYING while playing,
							// PAUSED while paused.
							if (isPlaying && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the file-existence checks run; no playback
					// states are written.
					int count = activity.currentPlaylist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									boolean saveFileExists = saveEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(uri)).exists();

									if (!saveFileExists) {
										activity.cacheService.setLocked(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean saveFileExists = saveEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(uri)).exists();

									if (saveFileExists) {
										activity.cacheService.setLocked(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed because this raw AsyncTask returns Object; onPostExecute unboxes it.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast relies on doInBackground returning Boolean on every path.
			boolean changed = ((Boolean)result).booleanValue();

			// A cancelled task or one that changed nothing skips the full list redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Request code for the system write-settings screen; it is checked in onActivityResult and
	 * differs from the codes 1 to 3 used for storage permission requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last title passed to setTrackTitle; compared with the no-track string to decide whether a
	 * title may be overwritten, and saved across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; almost every control handler tests
	 * it for null before using the service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * These strings fill the track info dialog (id 2) in onPrepareDialog and are saved and
	 * restored with the instance state so a rotated dialog keeps its contents.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); non-null while a lookup is
	 * pending and parcelled into the saved state.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose remote info lookup returned nothing; isNewHtml uses it to skip
	 * a repeat lookup for that same uri.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager, not straight from resources; it
	 * gates the load, save and refresh paths.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready; consumed by
	 * setupList or onServiceConnected.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;
	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appId;
	/**
	 * With pendingTrackIndex, carries a set-as-sound request across the permission and settings
	 * dialogs; both are -1 when nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private PlaybackMode playerType;
	private Toast toast;
	/**
	 * Tint for active controls; both colors start as 0xdfffffff until applyTheme derives them from
	 * the toolbar theme.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * audioBound is true only between the connection callbacks, while bindRequested is set as soon
	 * as bindService is called; together they keep onStart from binding twice and let onStop
	 * unbind a bind still in flight.
	 */
	private boolean audioBound;
	private boolean bindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Current phase of the blink; the blink runnable applies it and then inverts it.
	 */
	private boolean blinkVisible;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it from lookup callbacks touch views there.
	 */
	private final Handler handler;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * cleared once used.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkController blinkController;
	private Runnable progressRunnable;

	public Audio466035() {
		retainingInstance = false;
		displayRotation = -1;
		refreshItem = null;
		progressPending = false;
		needRefresh = false;
		showingTrackInfo = false;
		currentPlaylist = null;
		trackInfoLoader = null;
		seekBar = null;
		currentTimeView = null;
		totalTimeView = null;
		titleView = null;
		playButton = null;
		pauseButton = null;
		appId = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlaybackMode.STREAM;
		toast = null;
		activeColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;
		audioBound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		autoPlayTrack = -1;
		// On connect the two playlists are reconciled. A non-empty service playlist that isSamePlaylist as
		// ours is adopted, so screen and service share one instance. A missing or empty one is
		// replaced by ours. A different non-empty playlist is left alone.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				audioBound = true;
				updatePlayerUi();
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				if (currentPlaylist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
							currentPlaylist = servicePlaylist;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					}
					// Autoplay requested by the intent has priority over the play-first request;
					// both flags are cleared once a track is started, so reconnecting does not
					// restart playback.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstTrack = false;
					}
					else if (playFirstTrack) {
						playTrack(0);
						playFirstTrack = false;
					}
				}
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				audioBound = false;
			}
		};
		// Records the cache service when it binds; CacheSyncTask and the download context-menu
		// actions use it and fall back to sending intents when it is null.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;

				// Run on every connection in this order: switchTo selects audio_cache.dat, then
				// loadAndMerge is called with this screen's own cache file.
				cacheService.switchTo("audio_cache.dat");
				cacheService.loadAndMerge("Audio466035_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				trackInfoLoader = null;
			}
		};
		// The blink runnable toggles the current-time label each time the controller runs it and
		// does nothing until that view has been looked up.
		blinkController = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Updates the seek bar and clock from the service position; a position of -1 shows 0:00.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null || seekBar == null) {
					return;
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// The runnable reposts itself every 1000 ms only while the service is playing, so
				// the ticking stops on its own after pause or stop.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		};
	}

	/**
	 * Only playlists that go through the playlist manager are refreshed when the screen comes
	 * back; a resource-built playlist needs no reload.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) {
			return;
		}

		AdManager.onActivityRestart();
		PlaylistStatus status = Audio466035_PlaylistManager.readStatus(this);
		// The manager's persisted status chooses the refresh: an EXPANDED playlist is expanded
		// again, a SAVED one is loaded from its file, and any other status does nothing.
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED) {
			// 86400000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager unchanged as the
			// load's maximum age.
			requestPlaylistLoad(86400000L);
		}
	}

	/**
	 * Picks the shuffle indicator's look: SEQUENTIAL sets the shuffle icon tinted inactive,
	 * SHUFFLE only changes the tint to active and keeps the current drawable, and any other value
	 * falls back to the inactive icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's. The service copy is
	 * reshuffled only if hasSameOrder says it differs from ours, or if we have none, so an
	 * equivalent playlist is not shuffled twice. commit writes the preference synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleToastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());

				editor.commit();
			}
		}

		if (shuffleToastMessage != null && shuffleToastMessage.length() > 0) {
			showToast(shuffleToastMessage);
		}
	}

	/**
	 * The stored PLAYLIST_MODE preference is read first and defaults to SEQUENTIAL when absent;
	 * valueOf throws for a stored string that names no constant. The playlist, service and
	 * SEQUENTIAL fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}
		if (mode != null) {
			return mode;
		}
		else if (currentPlaylist != null) {
			return currentPlaylist.shuffleMode;
		}
		else if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * ALL_TRACKS and ONE_TRACK get the active tint, with ONE_TRACK switching to the repeat-one
	 * icon; OFF and any other value use the plain repeat icon with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int color;
			switch (mode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service first and then to this screen's playlist, refreshes the
	 * indicator and stores REPEAT_MODE with a synchronous commit. The toast is skipped for a null
	 * or empty message, as the menu paths pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());

				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same lookup order as getShuffleMode: the REPEAT_MODE preference, defaulting to OFF, then the
	 * playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name())
			);
		}
		if (mode != null) {
			return mode;
		}
		else if (currentPlaylist != null) {
			return currentPlaylist.repeatMode;

		}
		else if (audioService != null) {
			return audioService.getRepeatMode();
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Saves the list scroll position and, when a playlist exists, its player state and current
	 * index into this activity's own preferences, separate from the getPrefs file; setupList reads
	 * listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is completely visible, for example with an empty list, so position 0
			// is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm. The code doubles as the storage
	 * permission request code, so onRequestPermissionsResult can map the grant back to the sound
	 * type. Granted at once, the sound is set immediately and the pending values are cleared.
	 */
	private void requestSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, the explanation dialog comes first and
			// only its OK button issues the permission request; Cancel, or dismissing it, drops
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio466035.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
								);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
				);
			}
		}
		else {
			// Codes other than 1 to 3 do nothing here apart from clearing the pending values.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; callers pass 86400000 ms (one
	 * day) or 0 as the maximum age, and the outcome arrives as a PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.action.LOAD", null,
				this, Audio466035_PlaylistManager.class);

		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", "Audio466035_playlist.json");
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a pending lookup and shows the info dialog from a stream lookup result. The UI work is
	 * posted to the handler so it runs on the main thread whatever thread delivered the result.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		gettingTrackInfo = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String strTitle = "";
					String strShout = "";
					String strDesc = "";

					removeDialog(3);
					// With usable stream info the title becomes the item title, a blank line and
					// the stream title, for example "Song", "", "Live set"; with no info, or empty
					// info, only the item title is shown.
					if (info != null && info != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						String desc = info.getStreamTitle();

						if (desc.length() > 0) {
							strTitle = item.title + nl + nl + desc;
						}
						else {
							strTitle = item.title;
						}
						// A nonzero status selects the online string; the listener, peak, maximum
						// and bitrate lines follow, one per line.
						strShout = getString(info.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						strTitle = item.title;
					}
					trackInfoTitle = strTitle;
					trackInfoShoutcast = strShout;
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections for streams.
					trackInfoArtist = strDesc;
					trackInfoAlbum = strDesc;
					trackInfoYear = strDesc;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri other than the last one whose lookup failed; a null uri gives false.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Shows a confirmation first; OK opens the system screen where the user grants this app the
	 * write-settings permission, and the answer comes back through onActivityResult with
	 * REQUEST_WRITE_SETTINGS. Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * The same click handler serves both buttons and tells them apart by the which argument; the
	 * cancel handler covers back-press or outside-touch dismissal.
	 */
	private void showConfirmDialog
		(String dialogMessage, DialogInterface.OnClickListener
			yesnoHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder
			(this)
			.setMessage(dialogMessage)
			.setPositiveButton(android.R.string.ok, yesnoHandler)
			.setNegativeButton(android.R.string.cancel, yesnoHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	/**
	 * Private preference file holding the PLAYLIST_MODE and REPEAT_MODE keys; the list scroll
	 * state goes to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device that reports
	 * PHONE_TYPE_NONE is treated as phoneless and loses the ringtone option.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Keeps one Toast and updates its text, rather than creating one per message; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the control colors: -1 means no color was supplied, so the active color is taken from
	 * the toolbar theme's text color; otherwise the given color is used.
	 */
	private void applyTheme(int currentPlayColor) {
		// If the theme attribute resolves to 0 here, activeColor keeps its previous value,
		// initially 0xdfffffff.
		if (currentPlayColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else {
			activeColor = currentPlayColor;
		}
		// The inactive color starts equal to the active one and is derived from it only when a
		// toolbar theme exists.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
		// updateRepeatIcon later re-tint them by mode.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Finishes a set-sound request once the storage permission answer arrives, using the track
	 * index saved by requestSetSound. A denial or an empty result array, which the platform gives
	 * when the request is interrupted, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult
		(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult
					(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, including codes handed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the write-settings screen: if the permission is now held and a request is pending,
	 * it continues to the storage permission step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestSetSound(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Yields "audio_event" by lower-casing "Audio" and appending "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio466035_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Brings this screen's playlist and the service's into line, then hands ours to the service.
	 * If the service holds a playlist that neither isIdenticalTo nor isSamePlaylist ours, it belongs to
	 * something else and the method returns without touching it.
	 */
	private void connectPlaylistIfServiceBound() {
		if (audioService != null && currentPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Runs before the identity and sameness checks, whatever their result.
				Playlist.verifyState();
				if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
						return;
					}
					// The service's index is trusted only if our item at that index is the
					// service's current item. Otherwise ours is searched by item, then by uri.
					// Only a valid result moves the current index, so a track missing from ours
					// leaves the index unchanged.
					int playlistIndex = servicePlaylist.getCurrentIndex();

					// Locate the service's current item in this playlist when the indexes disagree
					if (playlistIndex == -1 ||
							!AudioItem.sameItem(currentPlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							playlistIndex = currentPlaylist.indexOf(currentItem);
							if (playlistIndex == -1) {
								playlistIndex = currentPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							playlistIndex = -1;
						}
					}
					if (currentPlaylist.isValidIndex(playlistIndex)) {
						currentPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The playlist takes the service's playback state so its rows can show what is
				// playing or paused.
				currentPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service has no playlist, so a freshly bound service adopts
			// this one.
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Moves the playlist cursor to trackIndex, hands the playlist to the service and starts the
	 * play action with TRACK_INDEX. The item is looked up through the adapter, so nothing is
	 * played when the adapter or service is missing or the adapter returns no item.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem currentItem = null;

		if (adapter != null) {
			currentItem = ((PlaylistAdapter) adapter).getItem(trackIndex);
		}
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// The same play intent is used to bind when no connection exists; onServiceConnected
			// then refreshes the UI, so updatePlayerUi is called directly only when already bound.
			if (!audioBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Binds to the audio service and registers the three local receivers when the screen becomes
	 * visible; onStop undoes both.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);
		// bindRequested stops a second bind while the first connection callback is still pending.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;

		// Each receiver is created and registered only when onStop has cleared it, so a receiver
		// is never registered twice.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with whatever service reference is held; the connection
		// callback refreshes them again once the bind completes.
		updatePlayerUi();
	}

	/**
	 * Saves the playlist, stops background work, unbinds the audio service and unregisters every
	 * receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving, so two writes of the same file do
		// not overlap.
		if (playlistExpandable && !Audio466035_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		// Cancelling with interruption ends the cache scan at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whether the bind has completed or is only requested, so no connection outlives
		// the visible screen.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View caches are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running info lookup so its result cannot open a dialog on a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Asks the manager to write the playlist to the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.action.SAVE", null, this, Audio466035_PlaylistManager.class);

		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", "Audio466035_playlist.json");
		// The intent carries only the file name; the playlist itself is placed in the manager's
		// static slot before the request is sent.
		Audio466035_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Saves the info dialog state, the pending lookup, the refresh flags and the title so onCreate
	 * can restore them after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// The key "LastBad7Html" must match the one onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the last
		// stored trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Attaches the playlist to the list, restores the saved scroll position and, when a service is
	 * bound, handles any pending autoplay.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		// The adapter is created once with this activity as its click and context-menu listener;
		// later calls only swap its playlist.
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
				R.layout.audio_list_row_audio466035));
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
			}
		}

		// Restores the position saved by savePlaylistState; 0 when none was stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// With no playlist yet, the autoplay flags are kept for a later call.
		if (currentPlaylist == null) {
			return;
		}
		// Without a service the flags stay set, so onServiceConnected can start the track after
		// binding.
		if (audioService != null) {
			// The requested track starts only when the service is stopped, or paused on another
			// playlist; something playing, or paused on this playlist, is left alone. For example,
			// paused on this playlist with autoPlayTrack 3, nothing starts and the request is
			// still discarded.
			if (autoPlayTrack >= 0) {
				boolean sameTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!playFirstTrack) {
				return;
			}
			else {
				// Same rule as above, but for track 0.
				boolean sameTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
					playTrack(0);
				}
			}
			// Either request is consumed once a service is present, whether or not a track was
			// started.
			playFirstTrack = false;
		}
	}

	/**
	 * True only when a service is bound, a playlist exists and the service holds the same
	 * playlist; it gates all live updates on this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Rebuilds the player controls from the service: live values when the service holds this
	 * playlist, otherwise a disabled seek bar, zero times and the no-track title.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when the title view is not
					// cached or the title is empty or the placeholder, so an error message in the
					// title survives a refresh.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}

					// The progress tick is started only while playing; progressRunnable keeps
					// rescheduling itself from there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service holds this playlist; the clock
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// With another playlist or no service, the controls show the idle state and the
				// list is redrawn so no row claims to be playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when asked to show playing and the service
	 * holds this playlist. For example, a Preparing broadcast while another playlist plays shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the current-time label once and caches it; later calls reuse the cached view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so later title comparisons still see
	 * the latest value.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops blinking and forces the label visible, so a blink stopped during its hidden phase does
	 * not leave the time invisible; it does nothing until the label has been looked up.
	 */
	private void resetBlink() {
		if (blinkController != null &&
				currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the list position each time the screen leaves the foreground; setupList restores it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the playlist from the track resource arrays through the manager's expand action and
	 * starts the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466035.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio466035_PlaylistManager.class);
		// An empty playlist carrying path, source, modes and owner is placed in the manager's
		// slot; the manager fills it from the resource ids in the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Audio466035/playlist_893672_702461_466035";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio466035_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466035_track_files);
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466035_track_titles);
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466035_track_descriptions);
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466035_track_types);
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", "Audio466035_playlist.json");
		// The manager saves the result after expanding, so the PLAYLIST_EXPANDED handler does not
		// save again.
		intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The menu may not exist yet; then progressPending is set so onCreateOptionsMenu starts the
	 * spinner once the refresh item is created.
	 */
	private void startRefreshAnimation() {
		boolean needStart = false;

		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
		else {
			needStart = true;
		}
		progressPending = needStart;
	}

	/**
	 * Also clears progressPending, so a later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog while info is fetched; other
	 * ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);

				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			// Cancelling stops the lookup and removes the dialog so it is created again next time;
			// with no task running the cancel only closes the dialog.
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, fills the sections from the trackInfo fields; for dialog 3, starts the lookup
	 * that will later replace it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				textView = trackInfoView.findViewById(R.id.artist_text);

				// Each optional section (artist, album, year, stream details, description) is
				// shown only when its text is non-empty, and its heading, divider and text are
				// toggled together.
				boolean hasInfo = false;

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					hasInfo = true;
				}

				if (hasInfo) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				textView = trackInfoView.findViewById(R.id.album_text);

				hasInfo = false;
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					hasInfo = true;
				}

				if (hasInfo) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				textView = trackInfoView.findViewById(R.id.year_text);

				hasInfo = false;
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					hasInfo = true;
				}

				if (hasInfo) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				textView = trackInfoView.findViewById(R.id.shoutcast_text);

				hasInfo = false;
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					hasInfo = true;
				}

				if (hasInfo) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				textView = trackInfoView.findViewById(R.id.description_text);

				hasInfo = false;
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					hasInfo = true;
				}

				if (hasInfo) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll is applied after the dialog lays out, restoring
							// the offset saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The item was set by the context menu or restored from saved state.
			final AudioItem item = gettingTrackInfo;

			if (item != null) {
				if (item.type.isStream()) {
					// Streams need a remote lookup, skipped when the same uri failed last time.
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								// An empty result is remembered in lastBadHtml, so the next
								// request for this uri shows only the item's own fields without
								// another network call.
								if (info == null || info == StreamInfo.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						RemoteInfoTask task = new RemoteInfoTask(listener);

						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						// A stream that failed before gets the dialog at once from its item
						// fields.
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					// Local files and assets are read by a details task instead of a network
					// request.
					gettingTrackInfo = item;
					TrackDetailsCallback listener = new TrackDetailsCallback() {
						@Override
						public void onTrackDetails(final TrackDetails details) {
							// The results are copied to final locals and applied on the main
							// thread through the handler; an empty title falls back to the item's
							// own title.
							final String title = details.title, artist = details.artist, album = details.album, year = details.year;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										trackInfoTask = null;
										gettingTrackInfo = null;
										removeDialog(3);
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened through the asset manager's file descriptor, other items
					// by uri through FileInfoTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// Assets are opened relative to the playlist folder when it is
							// non-empty: folder "audio" and uri "a.mp3" give "audio/a.mp3". If
							// openFd fails, or the playlist is still loading, the info dialog
							// still opens with the item's own fields.
							String path = (folder != null && (! "".equals(folder))) ? folder + "/" + uri : uri;

							task.execute(getAssets().openFd(path));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(listener);

						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
                // With no pending item, the progress dialog is removed through the handler instead
                // of inside this prepare callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
			}
		}
	}

	/**
	 * Builds the options menu: share and refresh are removed when disabled, and the refresh item
	 * exists only for a playlist that goes through the manager.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is shown as an always-visible action with its own icon.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered for the spinner, and a spinner requested before the menu
		// existed is started now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio items that match the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		MenuItem submenuItem;

		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// For example, a stored SHUFFLE mode checks shuffle_mode_on.
				int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				submenuItem = subMenu.findItem(resId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
				}

				submenuItem = subMenu.findItem(resId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; items not handled here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean success = false;

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;

			// Refresh saves the scroll position first, then rebuilds the playlist through the
			// manager.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;

			// Share text comes from the service when it is prepared, from this playlist's current
			// item otherwise, and from the app name as a last resort.
			case R.id.share:
				String nowPlayingText = "";

				// The now-playing text is wrapped in the listening_to string unless it is empty or
				// the placeholder, and a web uri of the current item is appended after a space.
				if (audioService != null && audioService.isPrepared()) {
					String status = audioService.getNowPlayingText();

					if (status != null && status.length() > 0 &&
							(! status.equals(getString(R.string.no_track))))
					{
						nowPlayingText = getString(R.string.listening_to, status);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					// getNowPlayingText wraps even an empty text in listening_to, so this branch
					// does not fall through to the app-name fallback.
					AudioItem currentItem = currentPlaylist.getCurrentItem();

					nowPlayingText = getNowPlayingText(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				success = true;
				break;

			// Menu selection of a shuffle mode shows no toast, unlike the indicator button.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			// Repeat mode changes from the menu need a loaded playlist; without one the item falls
			// through to the superclass.
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					success = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					success = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					success = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				success = true;
				break;

			default:
				break;
		}
		if (!success) {
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has a phone, with a toast for
	 * each failure. It then hands the item, its folder and the type to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = null;

				if (currentPlaylist.isValidIndex(trackIndex)) {
					item = currentPlaylist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams have no file that could become a sound.
					if (item.type.isStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if ((! hasPhone()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The folder travels with the item so the service can locate files relative to
					// it.
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share text for one item: the title with optional album, artist and year in
	 * parentheses, then a web uri after a space. For example, title "Song" with only artist "Band"
	 * gives "Song (Band)", and with album "Live" as well it gives "Song (Live, Band)".
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				text = item.title;
				// The parts present are joined with ", " in the order album, artist, year, and the
				// parentheses are left out when none is present.
				if (hasAlbum || hasArtist || hasYear) {
					text = text + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used, and an empty uri leaves the text empty.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Gives the display name of a ringtone type for toast messages.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			// Only the three RingtoneManager types are accepted; any other value throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * A background color of -1 leaves the control bar unchanged; the text color goes to
	 * applyTheme, where -1 also means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);

			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the screen: inflates the controls, wires buttons and the list, restores saved dialog
	 * and refresh state, reads the autoplay extra, then loads or builds the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio466035_activity_title);

		// The controls layout is inflated into the stub; if inflation returns nothing the stub is
		// hidden.
		ViewStub musicControlsViewStub = findViewById(R.id.music_controls);

		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID, so the inflated layout keeps the id declared on its own root.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View controls = musicControlsViewStub.inflate();
			if (controls == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Click handling for the rows goes through the adapter created in setupList; this only
		// sets up the view and its layout manager.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		boolean hasTrackInfo = false;

		// Restores dialog contents, the failed-lookup uri, the title and the refresh flags saved
		// in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 means the launching intent asked for no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;

		// If the manager is already loading, for example after recreation mid-load, no second
		// request is made; the pending broadcast delivers the playlist.
		if (! Audio466035_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio466035_track_types, R.array.Audio466035_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A one-day maximum age is used normally and 0 when an info dialog is open or
				// pending.
				long maxAge = (!showingTrackInfo && !hasTrackInfo) ? 86400000L : 0L;

				requestPlaylistLoad(maxAge);
			}
			else {
				// A playlist that needs no manager is built directly from the resource arrays with
				// the stored modes and attached to the list at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Audio466035/playlist_893672_702461_466035";
				builder = builder.fromResources(this,
					R.array.Audio466035_track_files,
					R.array.Audio466035_track_titles,
					R.array.Audio466035_track_descriptions,
					R.array.Audio466035_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				currentPlaylist = builder.build();
				setupList();
			}
		}
		else {
			// Without saved state the expandable flag is computed again; with saved state the
			// restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio466035_track_types, R.array.Audio466035_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion keeps showing the spinner after recreation.
			if (Audio466035_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);

		// The display rotation at creation time is stored in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	/**
	 * Negative indexes are ignored; any other index starts that track.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		Audio466035.getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids encode the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The item
	 * id carries the track index, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (currentPlaylist == null || (! currentPlaylist.isValidIndex(index))) {
			return;
		}
		AudioItem item = currentPlaylist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The info entry is offered only when the row has an item.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is hidden on devices without a phone, matching the check in
		// setTrackAsSound.
		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the track index and the group id selects the action; id -1 is not a track row
	 * and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Info: the item is recorded and the progress dialog shown; onPrepareDialog then
			// starts the lookup.
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null) {
						audioItem.type.isStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Set-sound entries first check the write-settings permission, then storage
			// permission, then set the sound.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSound(1, index);
					}
					else {
						requestWriteSettings(1, index);
					}
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSound(2, index);
					}
					else {
						requestWriteSettings(2, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSound(3, index);
					}
					else {
						requestWriteSettings(3, index);
					}
					return true;
				}
				break;

			// Share builds the text for the chosen row, not the playing track.
			case 4:
				if (shareEnabled) {
					String nowListeningText = "";

					if (currentPlaylist != null) {
						AudioItem playingItem = currentPlaylist.getItem(index);

						if (playingItem != null) {
							nowListeningText = getNowPlayingText(playingItem);
							if (nowListeningText.length() == 0) {
								nowListeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}

							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
							intent = sendIntent;
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(index);
			    Audio466035.getAnalyticsEventName();
			    getActivityTitleForAnalytics();
				return true;

			// Download with autoplay: a play intent for this track is wrapped in a PendingIntent
			// the cache service can fire once the file is ready, together with a PendingIntent
			// that reloads the playlist file.
			case 11:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && (! audioItem.type.isStream()))
					{
						// A fresh request code for each PendingIntent keeps them from replacing
						// each other.
						int requestCode = RequestCodes.next();
						Playlist playlist = currentPlaylist;
						String mediaName = audioItem.title;
						Intent serviceIntent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.audio.action.PLAY", null, this, AudioService.class);

						serviceIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							serviceIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio466035_PlaylistManager.getActionPrefix());
						if (mediaName != null && (! mediaName.isEmpty())) {
							serviceIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TITLE", mediaName);
						}

						Intent loadIntent = Audio466035_PlaylistManager.createLoadIntent(this, "Audio466035_playlist.json");

						serviceIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

						if (autoPlayIntent != null) {
							// With no bound cache service, the same request is sent by intent so
							// the download still starts.
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							Audio466035.getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Download only, for downloadable non-stream items; streams and other items fall
			// through to return true without action.
			case 12:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && (! audioItem.type.isStream()))
					{
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;

			// Cancel needs a bound cache service; without one nothing is cancelled.
			case 13:
				if (currentPlaylist != null && cacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Delete a cached copy, directly or by intent when the cache service is not bound.
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(index);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;

			// Pause and stop (17) apply only when the row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
					currentPlaylist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent resumeIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(resumeIntent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && currentPlaylist != null &&
						currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
						currentPlaylist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(stopIntent);
					return true;
				}
				break;

			// Rewind: the current track is sought to zero, and the stored cache progress is reset
			// for any row when a cache service is bound.
			case 18:
				if (audioService != null && currentPlaylist != null) {
					boolean needUiSync = false;

					// The seek happens only for the track the service is playing from this
					// playlist; other rows only lose their stored progress.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getUri(index), 0);
						}
						needUiSync = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(currentPlaylist.getUri(index), 0);
						needUiSync = true;
					}
					if (needUiSync) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Handles the transport and mode buttons on the control bar.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();

					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;

				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, announcing the new
				// mode with a toast.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				// When the service holds this playlist, next goes to the service; otherwise only
				// the local cursor moves and the list is redrawn.
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
					else if (currentPlaylist != null) {
						// MANUAL marks the move as user-driven rather than the end of a track.
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
					else if (currentPlaylist != null) {
						currentPlaylist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
					break;

				// Play hands the current playlist to the service and plays its current index, or
				// index 0 when no playlist exists.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;

						intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
						startService(intent);
					    Audio466035.getAnalyticsEventName();
				        getActivityTitleForAnalytics();
					}
					break;

				default:
					break;
			}
		}
	}
}
