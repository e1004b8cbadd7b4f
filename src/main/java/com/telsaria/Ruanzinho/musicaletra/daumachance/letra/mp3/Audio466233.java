/*
 * Shows the tracks of one playlist and drives their playback through a bound AudioService, with
 * play, pause, previous, next, seek, shuffle and repeat controls. onCreate wires the controls,
 * then either builds the playlist straight from resource arrays or asks
 * Audio466233_PlaylistManager to load or expand it; that result comes back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop saves an expandable playlist, unbinds the service and unregisters the receivers. Shuffle
 * and repeat modes persist in shared preferences and are pushed into both the activity's playlist
 * and the service's playlist. Per-track context menus set a track as a ringtone, notification or
 * alarm sound after permission checks, share it, drive cache downloads, or open a track-info
 * dialog that a background lookup fills in.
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

/**
 * The playlist adapter calls back into this activity for row taps and context menus, and the
 * transport buttons share the single onClick handler.
 */
public class Audio466233
extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1, 2 and
     * 3, which setAsSound reuses as storage-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean sessionFlag;
    /**
     * Created once in the static initializer and queried by isParentReachable.
     */
    private static ParentChecker parentChecker;
    /**
     * Set from onToolbarSwatchReady when it receives a real color, and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
     * under "StatusText", and other code compares it with the no_track string to tell whether a
     * real title is shown.
     */
    private String statusText;
    /**
     * Filled in by playerConnection and cleared only in onDestroy. Almost every playback path
     * checks it for null first, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so a non-null
     * value means registered; the same holds for ringtoneReceiver and playlistReceiver.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. The context-menu download paths fall back to sending intents to
     * AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background cache pass never outlives the started
     * state.
     */
    private PlaylistSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved across recreation, reapplied after
     * layout in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Together with the next five fields this holds the content of dialog 2. A null or empty value
     * hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. It is set from the context menu, read when dialog 3
     * is prepared, and saved as "GettingTrackInfo" so a lookup interrupted by recreation restarts.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo compares a stream's uri against this value. A match skips the remote lookup
     * and shows the dialog without stream details. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager. It makes loading
     * go through Audio466233_PlaylistManager, makes onStop save the playlist, and makes onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, the first bind or adapter refresh starts track 0.
     * Both paths clear it.
     */
    private boolean resumePending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu. It is null until the menu is created or when
     * needsRefresh removed it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh menu entry. It is set when the playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is meant to be visible. Dismissing or cancelling it clears the flag, and
     * recreation restores it so the dialog content is kept.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already holds the same playlist, the service's
     * instance replaces this one so both share the current index and player state.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * The seek bar, time labels, title and buttons are looked up lazily on first use. onStop and
     * playTrackAt null some of them so the next use finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app id.
     */
    int appId = -1;
    /**
     * Together with pendingTrackIndex this parks a ringtone, notification or alarm request across
     * a permission prompt. -1 means nothing is parked.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one before
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors once the theme or toolbar swatch is known.
     */
    private int colorNormal = 0xdfffffff;
    private int colorInactive = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection completes. serviceBindRequested covers
     * the gap between bindService and that callback, so onStart does not bind twice and onStop
     * still unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which visibility the next blinker tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog work from info lookup results and
     * failures.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. The
     * first bind or adapter refresh that finds both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. It adopts or pushes the playlist on connect, starts any pending
     * autoplay, and brings the controls up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, which is read out and cast.
            Audio466233.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio466233.this.serviceBound = true;
            // The controls are refreshed first, so the seek bar, times and title reflect the
            // service before the playlists are reconciled.
            Audio466233.this.refreshPlaybackUi();
            // A service already paused on this playlist starts the current-time blink at once,
            // because no Paused broadcast will arrive to do it.
            if (Audio466233.this.audioService != null && Audio466233.this.isCurrentPlaylistPlaying()
                    && Audio466233.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio466233.this.blinker != null) {
                    Audio466233.this.blinker.start();
                }
            }
            // Playlist reconciliation. When the service holds a non-empty playlist that is the
            // same as this one, the service's instance is adopted, so the activity sees the live
            // current index. When the service holds an empty playlist or none, this activity's
            // playlist is handed over. A different non-empty playlist is left alone.
            if (Audio466233.this.playlist != null && Audio466233.this.audioService != null) {
                Playlist servicePlaylist = Audio466233.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio466233.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio466233.this.playlist = servicePlaylist;
                        Audio466233.this.audioService.retryCount = 0;
                        Audio466233.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio466233.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio466233.this.audioService.setPlaylist(Audio466233.this.playlist);
                    Audio466233.this.audioService.retryCount = 0;
                    Audio466233.this.audioService.setAutoResume(false);
                }
                // An explicit autoplay index wins over resumePending. Each is cleared after use,
                // so the launch request plays only once even if the service reconnects.
                if (Audio466233.this.autoPlayTrack >= 0) {
                    Audio466233.this.playTrackAt(Audio466233.this.autoPlayTrack);
                    Audio466233.this.autoPlayTrack = -1;
                    Audio466233.this.resumePending = false;
                } else if (Audio466233.this.resumePending) {
                    Audio466233.this.playTrackAt(0);
                    Audio466233.this.resumePending = false;
                }
            }
            // The indicator icons come from the stored preferences, not from the service, so they
            // match what the shuffle and repeat buttons will toggle next.
            Audio466233.this.updateShuffleIcon(Audio466233.this.loadShuffleMode());
            Audio466233.this.updateRepeatIcon(Audio466233.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBindRequested stays set, so onStop still
            // unbinds.
            Audio466233.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the shared store with switchTo, then
     * calls loadAndMerge with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio466233.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio466233.this.cacheBound = true;
            Audio466233.this.audioCacheService.switchTo("audio_cache.dat");
            Audio466233.this.audioCacheService.loadAndMerge("Audio466233_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio466233.this.cacheBound = false;
            // The track-info loader is dropped with the cache connection.
            Audio466233.this.trackInfoLoader = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick shows or hides the label according to blinkVisible, then flips the flag, so
        // consecutive ticks alternate.
        @Override
        public final void run() {
            if (Audio466233.this.currentTimeView != null) {
                if (Audio466233.this.blinkVisible) {
                    Audio466233.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio466233.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio466233.this.blinkVisible = !Audio466233.this.blinkVisible;
            }
        }
    });
    /**
     * Advances the seek bar and current-time label from the service's position, then reposts
     * itself after 1000 ms for as long as the service reports it is playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio466233.this.audioService != null) {
                if (Audio466233.this.seekBar != null) {
                    int position = Audio466233.this.audioService.getCurrentPosition();
                    // A position of -1 shows "0:00". The bar still gets -1, which ProgressBar
                    // clamps to 0.
                    if (position != -1) {
                        Audio466233.this.seekBar.setProgress(position);
                        Audio466233.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio466233.this.seekBar.setProgress(position);
                        Audio466233.this.setCurrentTime("0:00");
                    }
                    if (Audio466233.this.audioService.isPlaying()) {
                        Audio466233.this.seekBar.postDelayed(Audio466233.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for a share intent as title, then an optional "(artist, album, year)" group
     * holding only the non-empty parts, then the uri if it is a web uri, all wrapped in the
     * listening_to string. For example, title "T", artist "A", no album, year "Y" and web uri "U"
     * give "T (A, Y) U". Without a title the uri alone is used, and with neither the listening_to
     * string gets an empty argument.
     */
    private String buildShareText(AudioItem sharedItem) {
        String shareText = "";
        if (sharedItem != null && sharedItem.title != null && sharedItem.title.length() > 0) {
            String shareTitle = sharedItem.title;
            String sharedArtist = sharedItem.artist;
            String sharedAlbum = sharedItem.album;
            String sharedYear = sharedItem.year;
            boolean hasArtist = sharedArtist != null && sharedArtist.length() > 0;
            boolean hasAlbum = sharedAlbum != null && sharedAlbum.length() > 0;
            boolean hasYear = sharedYear != null && sharedYear.length() > 0;
            // The parenthesised group is opened only when at least one part exists. Each later
            // part is prefixed with ", " only when an earlier part was written.
            if (hasArtist || hasAlbum || hasYear) {
                shareTitle = shareTitle + " (";
                if (hasArtist) {
                    shareTitle = shareTitle + sharedArtist;
                    if (hasAlbum) {
                        shareTitle = shareTitle + ", " + sharedAlbum;
                    }
                    if (hasYear) {
                        shareTitle = shareTitle + ", " + sharedYear;
                    }
                } else if (hasAlbum) {
                    shareTitle = shareTitle + sharedAlbum;
                    if (hasYear) {
                        shareTitle = shareTitle + ", " + sharedYear;
                    }
                } else if (hasYear) {
                    shareTitle = shareTitle + sharedYear;
                }
                shareTitle = shareTitle + ")";
            }
            // Local or asset uris are left out, because only a web uri is useful to the receiver
            // of the share.
            if (sharedItem.hasWebUri()) {
                if (shareTitle.length() > 0) {
                    shareTitle = shareTitle + " ";
                }
                shareTitle = shareTitle + sharedItem.uri;
            }
            shareText = shareTitle;
        } else if (sharedItem != null && sharedItem.uri != null && sharedItem.uri.length() > 0) {
            shareText = sharedItem.uri;
        }
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * requestCode 1, 2 and 3 select ringtone, notification and alarm. setAsRingtone receives these
     * as the RingtoneManager types, the values getSoundTypeLabel accepts. The request is parked in
     * pendingRequestCode and pendingTrackIndex so it can finish after a permission prompt.
     */
    private void setAsSound(int requestCode, int trackIndex) {
        // The parameters are parked before any check, so every exit path below must reset both
        // fields to -1 or leave them for a later callback.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the storage permission the sound cannot be written, so the user is asked first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app explains first and only
            // asks for the permission if the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button keeps the pending request and asks the system, reusing
                        // the pending code so onRequestPermissionsResult can map it back. The
                        // negative and any other button fall through to clearing the pending
                        // request.
                        switch (which) {
                            default: {
                                Audio466233.this.pendingRequestCode = -1;
                                Audio466233.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio466233.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio466233.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Audio466233.this.pendingRequestCode = -1;
                        Audio466233.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio466233.this.pendingRequestCode = -1;
                        Audio466233.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly. onRequestPermissionsResult
            // receives requestCode back and finishes the request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: the request code selects the RingtoneManager type, and the
        // parked request is cleared straight away.
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio466233_playlist.json", accepting only a file
     * younger than maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.action.LOAD", null, this, Audio466233_PlaylistManager.class);
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", "Audio466233_playlist.json");
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Receives a finished info lookup. Any thread may call it, because the dialog work is posted
     * to the handler, where the progress dialog 3 is removed and the info dialog 2 is filled and
     * shown.
     */
    void showTrackInfo(final AudioItem listItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                public final void run() {
                    String info;
                    Audio466233.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so only that exact instance
                    // counts as "no stream details". For a stream titled "S" on item "T", the
                    // title becomes "T", two line separators, then "S".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio466233.this.trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ? listItem.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle() : listItem.title;
                        // Each stream statistic goes on its own line: status (a non-zero status
                        // reads as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        info = Audio466233.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio466233.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + Audio466233.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + Audio466233.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + Audio466233.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Audio466233.this.trackInfoTitle = listItem.title;
                        info = "";
                    }
                    Audio466233.this.trackInfoShoutcast = info;
                    // Artist, album and year always come out empty for this path, so those
                    // sections of dialog 2 are hidden.
                    Audio466233.this.trackInfoArtist = "";
                    Audio466233.this.trackInfoAlbum = "";
                    Audio466233.this.trackInfoYear = "";
                    Audio466233.this.trackInfoDescription = listItem.description;
                    Audio466233.this.trackInfoScrollY = 0;
                    Audio466233.this.showingTrackInfo = true;
                    Audio466233.this.showDialog(2);
                    Audio466233.this.isNewTrackInfo(listItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over once its result arrives, so nothing is left to save or cancel.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrack = null;
    }

    /**
     * New track info is read from the top.
     */
    void populateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops a dialog 2 left from an earlier track, so showDialog builds it again for this one.
     */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * colorInactive holds the value ThemeUtils.getInactiveColor produced in applyThemeColors.
     * SEQUENTIAL and any unknown mode draw with it, while SHUFFLE draws with colorNormal and keeps
     * the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, reshuffling each
     * when turning shuffle on. It then updates the icon, stores "PLAYLIST_MODE" with a synchronous
     * commit, and shows the message if one is given. The options menu passes null, so it shows no
     * toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentServicePlaylist = null;
        if (this.audioService != null) {
            currentServicePlaylist = this.audioService.getPlaylist();
        }
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                // When the service's playlist already has the same order as the activity's, for
                // instance because the activity's list was just reshuffled and both hold the same
                // order, a second shuffle is skipped so the two keep matching.
                if (this.playlist != null && currentServicePlaylist.hasSameOrder(this.playlist)) {
                    needShuffle = false;
                }
                if (needShuffle) {
                    currentServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (shuffleMessage != null && shuffleMessage.length() > 0) {
            this.showToast(shuffleMessage);
        }
    }

    /**
     * Repeat modes that are on draw with colorNormal, and OFF or unknown modes draw with
     * colorInactive. ONE_TRACK is the only mode with its own drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, updates the icon, and
     * stores "REPEAT_MODE" so loadRepeatMode and later sessions read it back.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String repeatMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatMsg != null && repeatMsg.length() > 0) {
            this.showToast(repeatMsg);
        }
    }

    /**
     * Callers pass one listener that handles both buttons, positive and negative, plus a listener for
     * cancellation.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only when playback is reported and the
     * service holds this screen's playlist, so a service playing another playlist leaves Play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean btnPlaying = isPlaying && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (btnPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (btnPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml, which makes onPrepareDialog show
     * the dialog without a remote lookup for that stream.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Parks the request the same way setAsSound does, then offers the system write-settings screen
     * for this package. Its result comes back as REQUEST_WRITE_SETTINGS, where onActivityResult resumes
     * through setAsSound if the permission is now held.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The request is parked before the dialog, because the positive path leaves the activity
        // and comes back through onActivityResult.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            public final void onClick(DialogInterface dialogInterface, int which) {
                // The positive button keeps the pending request for onActivityResult. The negative
                // and anything else clear it.
                switch (which) {
                    default: {
                        Audio466233.this.pendingRequestCode = -1;
                        Audio466233.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this application's package, so the settings screen
                        // opens on its own entry.
                        intent.setData(Uri.parse("package:com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3"));
                        Audio466233.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                }
                Audio466233.this.pendingRequestCode = -1;
                Audio466233.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            public final void onCancel(DialogInterface dialogInterface) {
                Audio466233.this.pendingRequestCode = -1;
                Audio466233.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * A swatchTextColor of -1 means no swatch color: the toolbar theme's text color is used, and
     * if no toolbar theme resolves, colorNormal keeps its previous value. colorInactive starts
     * equal to colorNormal and is replaced by ThemeUtils.getInactiveColor when a toolbar theme
     * exists. The transport buttons and text use colorNormal, and the shuffle and repeat
     * indicators use colorInactive.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            // No swatch color: the text color of the toolbar theme, if one resolves, becomes
            // colorNormal.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.colorNormal = swatchTextColor;
            }
        } else {
            this.colorNormal = swatchTextColor;
        }
        // colorInactive is reset on every call, so a later swatch update recomputes both colors
        // from scratch.
        this.colorInactive = this.colorNormal;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.colorNormal);
        }
        // The same view variable is reused for each control, and each control is tinted only if it
        // exists in the current layout.
        ImageView imageButton = this.findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.colorNormal, PorterDuff.Mode.SRC_IN);
        }
        if ((imageButton = this.findViewById(R.id.pause)) != null) {
            imageButton.setColorFilter(this.colorNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.colorNormal);
        }
        if ((textView = this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.colorNormal);
        }
        if ((imageButton = this.findViewById(R.id.prev)) != null) {
            imageButton.setColorFilter(this.colorNormal, PorterDuff.Mode.SRC_IN);
        }
        if ((imageButton = this.findViewById(R.id.next)) != null) {
            imageButton.setColorFilter(this.colorNormal, PorterDuff.Mode.SRC_IN);
        }
        if ((imageButton = this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
        }
        if ((imageButton = this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.colorNormal);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid and has
     * an item, the item is not a live stream, and for ringtones the device has a phone
     * radio. Each failure shows a long toast and stops. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Writing a sound file needs mounted external storage. Otherwise the long toast names the
        // sound type through getSoundTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone (RingtoneManager.TYPE_RINGTONE, value 1) is refused on devices
                    // without phone service, while notification and alarm sounds are still
                    // allowed.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder that locates the
                    // file, and the type. Its outcome comes back as RINGTONE_SET or ERROR
                    // broadcasts to SetRingtoneReceiver.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and then reuses it. A missing label is ignored.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the track in the activity's playlist, hands the playlist to the service, and starts
     * playback of that index with a play intent. The item comes from the adapter, so an index the
     * adapter does not know, or a missing service, leaves only the index change.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem currentItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter currentAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (currentAdapter != null) {
            currentItem = currentAdapter.getItem(trackIndex);
        }
        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Resetting retryCount and disabling auto-resume makes this an explicit user start,
            // not a retry of an earlier failure.
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // When not bound yet, bind with the same intent (creating the service) and let
            // onServiceConnected refresh the UI.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other type throws
     * IllegalArgumentException, including from the toast paths of setAsRingtone.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String prefix = null;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                prefix = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                prefix = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                prefix = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return prefix;
    }

    /**
     * statusText is updated before the view check, so the text survives into saved state even when
     * no title view is laid out.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A fresh playlist descriptor
     * (path, source, stored modes, owner class) is first placed in the manager's shared slot, then
     * EXPAND is sent with the resource ids and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio466233_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio466233/playlist_893672_702461_466233";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio466233_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466233_track_files);
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466233_track_titles);
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466233_track_descriptions);
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466233_track_types);
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", "Audio466233_playlist.json");
        loadIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(loadIntent);
        // The spinner starts after the service request, so a menu not yet created records the
        // request in refreshInProgress instead.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one, and
     * then restores the saved scroll row "listIndex" (default 0).
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio466233));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay and resume start playback only when the service is stopped, or paused on a
        // different playlist. A service playing anything, or paused on this same playlist, is not
        // interrupted, yet the autoplay index is still consumed.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing to autoplay or resume there is nothing left to clear, so the method
                // returns early.
                if (!this.resumePending) {
                    return;
                }
                boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                    this.playTrackAt(0);
                }
            }
            this.resumePending = false;
        }
    }

    /**
     * The app-wide preference file for shuffle and repeat modes. It is separate from
     * getPreferences, which keeps this activity's list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant. The fallback to the playlist, then the service, then
     * OFF applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            ret = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (ret == null) {
            ret = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return ret;
    }

    /**
     * Same scheme as loadRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            ret = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (ret == null) {
            ret = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return ret;
    }

    /**
     * Stores the first fully visible row (-1, meaning no such row, becomes 0), plus the playlist's
     * player state and current index, so refreshAdapter can scroll back to the same row.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped. Every UI update and broadcast handler uses it to ignore a service busy
     * with another playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it always counts as granted
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE does not, and
     * setAsRingtone and the ringtone menu entry use that to refuse ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, its action view becomes an indeterminate ProgressBar. Otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Clearing the action view brings back the item's normal icon, and the pending flag is dropped
     * either way.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Brings the transport UI in line with the service. When the service holds this playlist and
     * is prepared, the bar's maximum is the duration, position and total are shown, and the
     * per-second progressRunnable is started if playing. Otherwise everything resets to the
     * no-track state. The seek bar is looked up again on every call because onStop nulls it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it still
                    // reads no_track, so a title set by a broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    seekPosition = this.audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    if (seekPosition != -1) {
                        this.setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist. The time
                // label follows the finger even when no seek happens.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio466233.this.audioService != null) {
                            if (Audio466233.this.isCurrentPlaylistPlaying()) {
                                Audio466233.this.audioService.seekTo(progress);
                            }
                            Audio466233.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                // The list is redrawn so row indicators drop any playing state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the activity's playlist in the manager's shared slot, then asks the manager to write
     * it to "Audio466233_playlist.json". The reply arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.action.SAVE", null, this, Audio466233_PlaylistManager.class);
        saveIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.FILENAME", "Audio466233_playlist.json");
        Audio466233_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newServicePlaylist) {
        if (this.audioService != null && newServicePlaylist != null) {
            Playlist currentServicePlaylist = this.audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.verifyState();
                // When the service already holds exactly this activity's playlist there is nothing
                // to re-point. When it holds an unrelated playlist, it is left untouched and the
                // method returns without handing anything over.
                if (!currentServicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(newServicePlaylist)) {
                        return;
                    }
                    // Prefer the service's own current index, but only while the new playlist
                    // holds the item the service reports as current at that index. Otherwise
                    // search the new playlist, first by item and then by uri.
                    int matchedPos = currentServicePlaylist.getCurrentIndex();
                    // For example, with the service at index 3 and the new list holding another
                    // item at 3, indexOf finds the service's item at, say, 5. If indexOf fails
                    // too, indexOfUri matches by uri, and -1 leaves the new list's index
                    // unchanged.
                    if (matchedPos == -1 || !AudioItem.sameItem(newServicePlaylist.getItem(matchedPos), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchedPos = newServicePlaylist.indexOf(currentItem);
                            if (matchedPos == -1) {
                                matchedPos = newServicePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            matchedPos = -1;
                        }
                    }
                    if (newServicePlaylist.isValidIndex(matchedPos)) {
                        newServicePlaylist.setCurrentIndex(matchedPos);
                    }
                }
                // The new playlist inherits the service's player state, so row indicators show
                // playing or paused correctly.
                newServicePlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newServicePlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Stops the blink and leaves the time label visible. Without the label nothing is done, not
     * even stopping the blinker.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        this.playTrackAt(adapterPosition);
        Audio466233.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Context-menu items encode the action in the group id (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the track position in the item id, which onContextItemSelected
     * decodes. Invalid positions get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
        if (this.playlist != null) {
            if (!this.playlist.isValidIndex(adapterPosition)) {
                return;
            }
            AudioItem audioItem = this.playlist.getItem(adapterPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setAsRingtone.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    static {
        // Runs once when the class loads, so every instance shares one ParentChecker.
        sessionFlag = true;
        parentChecker = new ParentChecker();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio466233_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker about the "material" parent with this activity as context.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * REQUEST_WRITE_SETTINGS returns from the write-settings screen. If the permission is now granted, a
     * parked request restarts through setAsSound, which may still ask for storage access.
     * Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Previous and next go through the service when it holds this
     * playlist; otherwise they only move the local selection and redraw the list. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each starting from the stored mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Play hands over the playlist and starts at its current index, or 0 without a
                // playlist. Any playlist the service held before is replaced.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int startPosition = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TRACK_INDEX", startPosition);
                startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
                this.startService(startIntent);
                Audio466233.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS: {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent contextIntent;
        boolean isOnCurrentPlaylist;
        int clickedTrack = menuItem.getItemId();
        // Item id -1 carries no track position, so the framework handles the item.
        if (clickedTrack == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info shows progress dialog 3, whose onPrepareDialog starts the lookup for
        // pendingTrack.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(clickedTrack);
                if (item != null) {
                    item.type.isStream();
                    this.pendingTrack = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first check write-settings access. Without it they detour through
        // requestWriteSettings, and onActivityResult resumes with setAsSound.
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(1, clickedTrack);
                    } else {
                        this.requestWriteSettings(1, clickedTrack);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(2, clickedTrack);
                    } else {
                        this.requestWriteSettings(2, clickedTrack);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(3, clickedTrack);
                    } else {
                        this.requestWriteSettings(3, clickedTrack);
                    }
                }
                break;
            }
            case 4: {
                if (!this.shareMenuEnabled) break;
                contextIntent = null;
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(clickedTrack);
                    if (item != null) {
                        String shareText = this.buildShareText(item);
                        // If buildShareText returns an empty string, the share text falls back to
                        // listening_to with the application name.
                        String displayShareText = shareText.length() == 0 ?
                                this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId)) : shareText;
                        contextIntent = new Intent(Intent.ACTION_SEND);
                        contextIntent.setType("text/plain");
                        contextIntent.putExtra(Intent.EXTRA_TEXT, displayShareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (contextIntent != null) {
                    this.startActivity(contextIntent);
                }
                break;
            }
            // Download and then play: the play intent is wrapped in a PendingIntent that the cache
            // service fires when the download completes. It carries a PendingIntent that reloads
            // the playlist file, and it uses two separate codes from RequestCodes.next() so the
            // two PendingIntents do not collide.
            case 11: {
                if (this.playlist == null) break;
                AudioItem currentItem = this.playlist.getItem(clickedTrack);
                if (currentItem == null || !currentItem.isDownloadable() || currentItem.type.isStream()) break;
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String playlistTitle = currentItem.title;
                Intent startIntent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.audio.action.PLAY", null, this, AudioService.class);
                startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TRACK_INDEX", clickedTrack);
                startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio466233_PlaylistManager.getActionPrefix());
                if (playlistTitle != null && !playlistTitle.isEmpty()) {
                    startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.TITLE", playlistTitle);
                }
                Intent playlistIntent = Audio466233_PlaylistManager.createLoadIntent(this, "Audio466233_playlist.json");
                startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // With a bound cache service the request goes directly to it; otherwise the same
                // request travels as a DOWNLOAD intent to AudioCacheService.
                if (this.audioCacheService != null) {
                    this.audioCacheService.requestDownload(currentItem.uri, false, true, autoPlayIntent);
                } else {
                    Intent cacheIntent = new Intent("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", currentItem.uri);
                    cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    this.startService(cacheIntent);
                }
                Audio466233.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Download only, without autoplay. Streams and items that are not downloadable are
            // skipped.
            case 12: {
                if (this.playlist == null) break;
                AudioItem downloadItem = this.playlist.getItem(clickedTrack);
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isStream()) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(downloadItem.uri);
                    return true;
                }
                Intent cacheIntent = new Intent("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", downloadItem.uri);
                cacheIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", false);
                this.startService(cacheIntent);
                return true;
            }
            // Cancelling needs a bound cache service; without one the item falls through as
            // handled.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem track = this.playlist.getItem(clickedTrack);
                if (track != null) {
                    this.audioCacheService.cancelDownload(track.uri);
                    return true;
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(clickedTrack);
                Audio466233.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause, stop and restart act on the player only when the clicked row is the current
            // track of the playlist the service holds.
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                isOnCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(clickedTrack);
                if (!isOnCurrentPlaylist) break;
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                contextIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(contextIntent);
                return true;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                isOnCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(clickedTrack);
                if (!isOnCurrentPlaylist) break;
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                contextIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(contextIntent);
                return true;
            }
            // Restart seeks to 0 on the current track and resets the cached play progress to 0.
            // For any other track only the cached progress resets, which needs a cache service,
            // and the list redraws when something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                isOnCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(clickedTrack);
                boolean needsRefresh = false;
                if (isOnCurrentPlaylist) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(clickedTrack), 0);
                    }
                    needsRefresh = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(clickedTrack), 0);
                    needsRefresh = true;
                }
                if (!needsRefresh) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            // Deletes the cached file either through the bound service or by sending a DELETE
            // intent.
            case 19: {
                if (this.playlist == null) break;
                AudioItem cachedItem = this.playlist.getItem(clickedTrack);
                if (cachedItem == null) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(cachedItem.uri);
                    return true;
                }
                Intent deleteIntent = new Intent("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", cachedItem.uri);
                this.startService(deleteIntent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the screen in order: inflate the controls stub and wire its buttons, prepare the
     * list, restore state saved before recreation, read the autoplay extra, start or adopt the
     * playlist load, and apply the initial theme colors. Playback wiring waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio466233_activity_title);
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID, so the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks appId as not yet resolved.
        if (this.appId == -1) {
            this.appId = AppInfo.getAppId(this);
        }
        // restoringTrackInfo becomes true when the info dialog was open or a lookup was running,
        // so the playlist reload below accepts no cached file age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Resuming starts off here and is set only by callers outside onCreate.
        this.resumePending = false;
        // When the manager is already loading, for instance after a rotation, no second request is
        // made; the pending result reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio466233_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio466233_track_types, R.array.Audio466233_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A fresh start accepts a playlist file up to 86400000 ms (24 hours) old. With the
                // info dialog involved the age is 0, so loadPlaylistFile accepts no stored file.
                long maxFileAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylistFile(maxFileAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio466233/playlist_893672_702461_466233";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio466233_track_files, R.array.Audio466233_track_titles, R.array.Audio466233_track_descriptions, R.array.Audio466233_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.loadShuffleMode();
                loadedBuilder.repeatMode = this.loadRepeatMode();
                loadedBuilder.ownerClassName = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the expandable and refresh flags; after recreation the
            // saved values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio466233_track_types, R.array.Audio466233_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            // An expansion already running restarts the spinner so the UI reflects it.
            if (Audio466233_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is remembered in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 means no swatch yet, so theme colors are used until onToolbarSwatchReady supplies
        // real ones.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown during a lookup.
     * The case 3 label has no body, so it leaves the switch and reaches the progress dialog code
     * below it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog either way clears the flag, so recreation will not
                        // bring it back.
                        Audio466233.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio466233.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            public final void onCancel(DialogInterface dialogInterface) {
                // Cancelling the progress dialog aborts the lookup and removes dialog 3, so the
                // next request builds a fresh one.
                if (Audio466233.this.trackInfoTask != null) {
                    Audio466233.this.trackInfoTask.cancel(true);
                    Audio466233.this.trackInfoTask = null;
                    Audio466233.this.pendingTrack = null;
                    Audio466233.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled, and removed from the menu
        // otherwise.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the info lookup and the service reference are released here; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled selects the return value. The shuffle items, and the repeat items when there is no
     * playlist, leave it false, so the superclass's answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String shareText = "";
                // A prepared service supplies the shared text and web uri, even when it plays
                // another playlist. Otherwise the playlist's current item is shared, and an empty
                // result falls back to the application name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String curTitle = this.audioService.getNowPlayingText();
                    if (curTitle != null && curTitle.length() > 0 && !curTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, curTitle);
                    }
                    AudioItem curItem = this.audioService.getCurrentItem();
                    if (curItem != null && curItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + curItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }
                String displayShareText = shareText.length() == 0 ?
                        this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, displayShareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // The list position is saved first, so the rebuilt list scrolls back to the same row.
            case R.id.refresh: {
                handled = true;
                this.savePlaybackPosition();
                this.expandPlaylist();
                Audio466233.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so it survives the process being killed.
        super.onPause();
        this.savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is refreshed on every showing, because it is built once and reused. Dialog 3 is
     * where the actual info lookup starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 2: {
                // The content is written only while the dialog is meant to be visible and its view
                // exists.
                if (!(!this.showingTrackInfo || this.trackInfoView == null)) {
                    TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out; scrolling earlier would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable(){

                                    public final void run() {
                                        scrollView.scrollTo(0, Audio466233.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            }
            case 3: {
                // Picks the lookup by item kind: remote stream info for streams (unless the uri
                // matches lastBadHtml), asset metadata from a file descriptor for bundled assets,
                // and file metadata otherwise. Each task reports to a listener that ends in
                // showTrackInfo.
                final AudioItem listItem = this.pendingTrack;
                if (listItem != null) {
                    if (listItem.type.isStream()) {
                        if (this.isNewTrackInfo(listItem.uri)) {
                            this.pendingTrack = listItem;
                            Audio466233_StreamInfoListener listener = new Audio466233_StreamInfoListener(this, listItem);
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = infoTask;
                            infoTask.execute(listItem.uri);
                        } else {
                            this.showTrackInfo(listItem, StreamInfo.empty());
                        }
                        break;
                    }
                    this.pendingTrack = listItem;
                    Audio466233_TrackDetailsListener listener = new Audio466233_TrackDetailsListener(this, listItem);
                    if (listItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = infoTask;
                        try {
                            String path = listItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets inside a playlist folder are opened as folder + "/" + uri,
                            // e.g. "music" and "a.mp3" give "music/a.mp3". A null or empty folder,
                            // or a playlist still loading, uses the uri alone.
                            if (!(folder == null || "".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            infoTask.execute(this.getAssets().openFd(path));
                            break;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio466233_TrackInfoFallback(this, listItem));
                            }
                        }
                        break;
                    }
                    FileInfoTask infoTask = new FileInfoTask(listener);
                    this.trackInfoTask = infoTask;
                    infoTask.execute(listItem.uri);
                    break;
                }
                // Without a pending track a failure handler is posted instead.
                if (this.handler == null) break;
                this.handler.post(new Audio466233_TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; REPEAT_MODE
     * values other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkItem;
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        if ((modeItem = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu repeatMenu = modeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setAsSound and map to the ringtone, notification and alarm types. An empty
     * grantResults counts as denied. The parked request is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded. The manager's stored status decides how:
        // EXPANDED runs the expansion again, SAVED reloads a file up to 24 hours old, and any
        // other status does nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio466233_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxFileAge = 86400000L;
                this.loadPlaylistFile(maxFileAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The pending lookup is saved only when one exists, so onCreate can tell whether to
        // restart it.
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll position is read only while the info dialog is meant to be visible;
        // otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once per start, registers the service, ringtone and
     * playlist-manager receivers (each only if not already registered), then refreshes the
     * controls from whatever service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action, sent with player type 0, is the intent used to bind.
            Intent startIntent = new Intent("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
            // The service is created if it is not running.
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless a save is already running, so the next start can
        // load it from file.
        if (this.playlistExpandable && !Audio466233_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when either the bind completed or is still pending, then clears both flags so
        // onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views may be recreated before the next start, so the cached title and seek bar
        // references are dropped.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int swatchTextColor) {
        // A textColor of -1 leaves the controls background unchanged, while the swatch text color
        // is still applied.
        if (textColor != -1) {
            this.toolbarColor = textColor;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles broadcasts from the player service. Every action is ignored unless the service holds
     * this screen's playlist, which keeps another playlist's progress off these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio466233.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio466233.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.SEEK_POSITION", 0);
                    Audio466233.this.seekBar.setProgress(seekPosition);
                    Audio466233.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusLabel = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped and a
                // real title is shown, the text is blanked.
                if (statusLabel != null && statusLabel.length() != 0) {
                    if (Audio466233.this.audioService != null && Audio466233.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio466233.this.statusText != null && !Audio466233.this.statusText.equals(Audio466233.this.getString(R.string.no_track))) {
                        statusLabel = "";
                    }
                } else {
                    statusLabel = Audio466233.this.getString(R.string.no_track);
                }
                Audio466233.this.setTrackTitle(statusLabel);
            } else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.STATE_CHANGED".equals(action)) {
                // stateName must name an AudioService.PlaybackState constant, because valueOf
                // throws for any other string, including null.
                String stateName = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.STATE");
                intent.getIntExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to Pause, and resets the progress to
                    // zero before the duration is known.
                    case Preparing: {
                        if (Audio466233.this.audioService != null) {
                            Audio466233.this.setTrackTitle(Audio466233.this.audioService.getNowPlayingText());
                        }
                        Audio466233.this.updatePlayPauseButtons(true);
                        Audio466233.this.resetBlink();
                        if (Audio466233.this.seekBar != null) {
                            Audio466233.this.seekBar.setProgress(0);
                        }
                        Audio466233.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing re-runs refreshPlaybackUi, which sets the duration and restarts
                        // the one-second progress updates.
                        Audio466233.this.refreshPlaybackUi();
                        Audio466233.this.updatePlayPauseButtons(true);
                        Audio466233.this.resetBlink();
                        break;
                    }
                    // Paused starts the blink. Preparing, Playing and Stopped end it through
                    // resetBlink.
                    case Paused: {
                        Audio466233.this.updatePlayPauseButtons(false);
                        if (Audio466233.this.blinker != null) {
                            Audio466233.this.blinker.start();
                        }
                        break;
                    }
                    // Stopped looks the seek bar up if onStop cleared it, resets progress and
                    // time, and blanks a real title while leaving no_track as it is.
                    case Stopped: {
                        if (Audio466233.this.seekBar == null) {
                            Audio466233.this.seekBar = Audio466233.this.findViewById(R.id.seekbar);
                        }
                        if (Audio466233.this.seekBar != null) {
                            Audio466233.this.seekBar.setProgress(0);
                        }
                        Audio466233.this.setCurrentTime("0:00");
                        Audio466233.this.updatePlayPauseButtons(false);
                        Audio466233.this.resetBlink();
                        if (Audio466233.this.statusText != null && !Audio466233.this.statusText.equals(Audio466233.this.getString(R.string.no_track))) {
                            Audio466233.this.setTrackTitle("");
                        }
                    }
                }
                // Every state change redraws the list so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter listAdapter = Audio466233.this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.extra.ERROR_MESSAGE");
                // An error message, when given, replaces the title.
                if (errMsg != null) {
                    Audio466233.this.setTrackTitle(errMsg);
                }
            }
        }
    }
    /**
     * Handles broadcasts from the playlist manager. LOADED and EXPANDED adopt the manager's
     * playlist, NOT_LOADED falls back to expanding from resources, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = true;
            if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist is decided before this.playlist is replaced. It is true when a
                // service exists and holds either no playlist or the same playlist as the old one
                // here.
                if (Audio466233.this.audioService == null || Audio466233.this.audioService.getPlaylist() != null && !Audio466233.this.audioService.getPlaylist().isSamePlaylist(Audio466233.this.playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio466233.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio466233.this.loadShuffleMode();
                Playlist newPlaylist = Audio466233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio466233.this.playlist = newPlaylist;
                    // The stored modes override whatever the loaded file holds, so the preferences
                    // remain the source of these two settings.
                    Audio466233.this.playlist.repeatMode = repeatMode;
                    Audio466233.this.playlist.shuffleMode = shuffleMode;
                    Audio466233.this.syncServicePlaylist(Audio466233.this.playlist);
                    Audio466233.this.refreshAdapter();
                    Audio466233.this.updateShuffleIcon(Audio466233.this.loadShuffleMode());
                    Audio466233.this.updateRepeatIcon(Audio466233.this.loadRepeatMode());
                    // A freshly loaded playlist is written back at once through the manager.
                    Audio466233.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        // isCurrentPlaylist is false whenever audioService was null, so this runs
                        // only with a service.
                        Audio466233.this.audioService.setPlaylist(Audio466233.this.playlist);
                        Audio466233.this.audioService.retryCount = 0;
                    }
                    Audio466233.this.refreshPlaybackUi();
                    // The blink restarts for a paused service, because the list and controls were
                    // just rebuilt.
                    if (Audio466233.this.audioService != null && Audio466233.this.isCurrentPlaylistPlaying() && Audio466233.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio466233.this.blinker != null) {
                            Audio466233.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio466233.this.expandPlaylist();
                return;
            }
            if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio466233.this.audioService == null || Audio466233.this.audioService.getPlaylist() != null && !Audio466233.this.audioService.getPlaylist().isSamePlaylist(Audio466233.this.playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio466233.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio466233.this.loadShuffleMode();
                Playlist newPlaylist = Audio466233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio466233.this.playlist = newPlaylist;
                    Audio466233.this.playlist.repeatMode = repeatMode;
                    Audio466233.this.playlist.shuffleMode = shuffleMode;
                    Audio466233.this.syncServicePlaylist(Audio466233.this.playlist);
                    Audio466233.this.refreshAdapter();
                    Audio466233.this.updateShuffleIcon(Audio466233.this.loadShuffleMode());
                    Audio466233.this.updateRepeatIcon(Audio466233.this.loadRepeatMode());
                    if (isCurrentPlaylist) {
                        Audio466233.this.audioService.setPlaylist(Audio466233.this.playlist);
                        Audio466233.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                Audio466233.this.stopRefreshAnimation();
                return;
            }
            if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING needs action, stopping the spinner; saving and loading
                    // errors are ignored.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio466233.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if (!"com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.SetRingtoneService.ERROR".equals(action)) return;
            return;
        }
    }
    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player. It reads the activity's playlist, cache service and player through the activity
     * field, stops early when cancelled, and returns whether any record changed so onPostExecute
     * can redraw the list.
     */
    final class PlaylistSyncTask
    extends AsyncTask {
        Audio466233 activity;

        @Override
        protected final Object doInBackground(Object ... params) {
            boolean dataChanged = false;
            // Without a playlist or a cache service there is nothing to reconcile, so the result
            // is false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                return Boolean.FALSE;
            }
            boolean streamCachingEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                boolean currentPlaylistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = currentPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int listSize = this.activity.playlist.size();
                for (int i = 0; i < listSize && !this.isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;
                    CacheItem.CacheState itemState;
                    boolean isOnCurrentPlaylist = item.isSameAs(currentItem);
                    // Files recorded as downloaded lose their lock when caching is off or the
                    // cached file is gone. Records in the DOWNLOADED state without the downloaded
                    // flag are locked if the file exists and reset to NONE otherwise.
                    if (this.activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (!(streamCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(uri)).exists())) {
                                this.activity.audioCacheService.setLocked(uri, false);
                                dataChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (streamCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(uri)).exists()) {
                                this.activity.audioCacheService.setLocked(uri, true);
                            } else {
                                this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            dataChanged = true;
                        }
                        itemState = cacheItem.state;
                        // With auto-download on, queued items that are downloadable and not
                        // streams start downloading. Records left PLAYING or STREAMING for a track
                        // that is no longer current become STOPPED.
                        if (autoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isStream()) {
                                this.activity.audioCacheService.download(item.uri);
                            }
                        } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!currentPlaylistPlaying || !isOnCurrentPlaylist)) {
                            this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            dataChanged = true;
                        }
                    }
                    // The current track of the playing playlist is marked STREAMING or PLAYING
                    // while the service plays it, and PAUSED while paused.
                    if (!(currentPlaylistPlaying && isOnCurrentPlaylist)) continue;
                    if (this.activity.audioService.isPlaying()) {
                        boolean isStreaming = this.activity.audioService.isStreaming();
                        this.activity.audioCacheService.setState(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        dataChanged = true;
                        continue;
                    }
                    if (!this.activity.audioService.isPaused()) continue;
                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                    dataChanged = true;
                }
            } else {
                // Without a player service only the downloaded-file reconciliation runs; no play
                // states are touched.
                int listSize = this.activity.playlist.size();
                for (int i = 0; i < listSize && !this.isCancelled(); ++i) {
                    String uri;
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item == null || !this.activity.audioCacheService.isTracked(uri = item.uri)) continue;
                    CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                    if (cacheItem.downloaded) {
                        if (streamCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(uri)).exists()) continue;
                        this.activity.audioCacheService.setLocked(uri, false);
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        if (streamCachingEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(uri)).exists()) {
                            this.activity.audioCacheService.setLocked(uri, true);
                        } else {
                            this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                        }
                    }
                    dataChanged = true;
                }
            }
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            // The list redraws only after a pass that was not cancelled and changed something, and
            // only while the list still exists.
            if (!(this.isCancelled() || !dataChanged.booleanValue() || this.activity.recyclerView == null)) {
                RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
