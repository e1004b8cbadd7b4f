/*
 * Holds one MediaPlayer at a time. play(index) releases the old player, builds a new one for the
 * playlist item and prepares it asynchronously; onPrepared then requests audio focus and starts
 * it, or leaves it paused. Commands arrive as start intents, and screens bound through
 * ServiceBinder call the public methods directly. Every state or title change goes out as a local
 * broadcast and is copied into the playlist's playerState. A play for a playlist not yet held
 * waits in the pending fields until a manager reports it through the static hooks, which reach the
 * service through instance.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the screens hand it, one track at a time, and tells them what it does through
 * local broadcasts. Asset tracks are read from the playlist's folder; url and stream tracks from
 * their address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	/**
	 * Preparing lasts from play until onPrepared; Stopped also follows any failure.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/**
	 * A remote track that fails is tried this many times more before the error is shown.
	 */
	private static final int MAX_RETRIES = 2;

	/**
	 * The running service, for the playlist managers' hooks.
	 */
	private static volatile AudioService instance;

	/**
	 * How often the current track has been tried again after an error. The screens reset it when
	 * they hand over a playlist or a track.
	 */
	public int retryCount;
	/**
	 * This handler is on the main thread, so the static hooks change fields on the same thread
	 * where onStartCommand and the player callbacks run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer. Position, duration, seek and resume
	 * check it before making player calls that need a prepared player.
	 */
	private boolean prepared;
	/**
	 * Set when focus is lost for a while during playback; the next focus gain uses it up.
	 */
	private boolean autoResume;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * This is the playlist a play intent is waiting for. pendingTrackIndex keeps its value when
	 * the wait is dropped, but it is read only while this id matches.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The instance is published last, after the fields the hooks use are set.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {
		// Cleared first, so a hook arriving during teardown finds no service.
		instance = null;
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	/**
	 * A play intent that names a playlist this service does not hold asks its manager to load it,
	 * and plays once onPlaylistLoaded hands it over.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			// Without a track index the current index is kept, or 0 when there is no playlist.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

			// Playback is deferred only when the intent names a playlist, carries a way to load
			// it, and the service holds a different playlist or none. Otherwise the playlist id is
			// ignored and the held playlist plays.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, so this play is lost.
					pendingPlaylistId = null;
				}
			} else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
					&& AudioItem.sameItem(currentItem, playlist.getItem(index))) {
				// Resuming happens only when paused on the same index with the same item, which
				// keeps the position; anything else restarts the track from the beginning through
				// play.
				resume();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// The return value is ignored: whatever index the playlist is left at gets played, and
			// an invalid one stops the service.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * A manager loaded a playlist from its file: a service waiting to play it takes it and plays.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;

		if (service != null && loaded != null) {
			// Posted to the main thread, so the pending fields are read and written on the same
			// thread as onStartCommand.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A load nobody waits for, or one for another playlist, is dropped; the wait
					// ends at the first match.
					if (loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.playlist = loaded;
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * A manager replaces a playlist by its expansion, which a play still waiting for that playlist
	 * takes as it takes a loaded one.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private void play(int index) {
		// The old player is released first, so a failing new track never leaves the previous one
		// playing.
		releasePlayer();
		// No playlist or an invalid index stops playback; this is also how a skip past the end, or
		// a pending index that no longer fits, ends.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// An asset uri is resolved with the playlist's folder through Playlist.assetPath.
				AssetFileDescriptor descriptor = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.uri));
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				descriptor.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparation is asynchronous, so the call returns at once; onPrepared or onError
			// follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A track that cannot even be set up fails at once, without retries.
			fail();
			return;
		}
		// The title and Preparing are broadcast only once the track is set up, and before
		// TRACK_CHANGED.
		setNowPlayingText(currentItem.title);
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// A successful prepare resets the retry budget for the next failure.
		retryCount = 0;
		resume();
	}

	/**
	 * Without audio focus, during a call say, the prepared track waits paused.
	 */
	private void resume() {
		if (!prepared) {
			return;
		}
		// Focus is requested at every resume; a denied request leaves the prepared track Paused,
		// so a later play intent resumes it.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
	}

	private void pause() {
		// In any other state, including Preparing, pause does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Focus is given up only on a full stop, not on pause.
		audioManager.abandonAudioFocus(this);
		setNowPlayingText("");
		setState(PlaybackState.Stopped);
	}

	/**
	 * The next track as the repeat mode says, or a stop after the last one.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Example with MAX_RETRIES 2: a web track fails and retries with count 1, fails and
		// retries with count 2, then fails once more and fails for good, three attempts in all. A
		// track whose uri is not http or https fails at once.
		if (currentItem != null && currentItem.hasWebUri() && retryCount < MAX_RETRIES) {
			retryCount++;
			// Replays the same index; play releases the failed player first.
			play(playlist.getCurrentIndex());
		} else {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail() {
		// The title is read first so the message names the failed track.
		String title = currentItem != null ? currentItem.title : "";

		stop();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
		broadcast(intent);
	}

	/**
	 * Losing focus for a while pauses and resumes when it comes back, unless a screen took over
	 * with setAutoResume(false) in between; losing it for good pauses.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume) {
				autoResume = false;
				resume();
			}
		} else if (state == PlaybackState.Playing) {
			pause();
			// AUDIOFOCUS_LOSS is permanent and leaves autoResume false; the transient losses,
			// including can-duck, set it true.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void releasePlayer() {
		// prepared drops before release, so no getter reads a released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is also copied into the held playlist.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		// PLAYER_TYPE is always 0 from this service.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public void seekTo(int position) {
		// A seek before preparation is ignored and sends no broadcast.
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Neither starts nor stops playback. A later play intent that names this playlist's id plays
	 * it without a load.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * Milliseconds into the track, or -1 before it is prepared.
	 */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in milliseconds, or -1 before it is prepared.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Playing from the network rather than from the app.
	 */
	public boolean isStreaming() {
		// True for any http or https track, whether url or stream.
		return currentItem != null && currentItem.hasWebUri();
	}

	/**
	 * false cancels a pending resume after a transient loss; true makes the next focus gain resume
	 * playback.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist, the defaults are SEQUENTIAL here and OFF for the repeat mode.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Ignored until a playlist is held.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
