/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onStartCommand handles cancel requests on the
 * main thread: it sets the shared cancelled flag and cancels the active file handler or builder,
 * while onHandleIntent dispatches load, expand and save. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so readStatus and the isLoading, isSaving and
 * isExpanding helpers can check progress from any context. The loaded or expanded playlist is kept
 * in a static field that every instance shares, and an expand needs it set first, either by a load
 * or by setCurrentPlaylist.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466233_PlaylistManager extends IntentService {

    /**
     * TAG is both the SharedPreferences file name used for the stored status and the prefix of
     * every action and broadcast name below.
     */
    private static final String TAG = "com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.Audio466233.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = TAG + ".action.LOAD";
    private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    private static final String ACTION_SAVE = TAG + ".action.SAVE";
    private static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    private static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use their own prefix rather than TAG, so they do not start with the value
     * returned by getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read by onDestroy and broadcastError; setStatus mirrors
     * every change into SharedPreferences.
     */
    @NonNull private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file handler and builder in progress are kept in fields so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel them.
     */
    @Nullable private volatile Playlist.PlaylistFile fileHandler;
    @Nullable private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives each service instance, which ends when its queue empties,
     * and stays reachable through getCurrentPlaylist.
     */
    @Nullable private static Playlist currentPlaylist = null;
    @Nullable private LocalBroadcastManager broadcastManager = null;
    /**
     * Never reset within an instance, so after one cancel, later expand or load requests handled
     * by the same instance also report cancellation.
     */
    private volatile boolean cancelled = false;

    
    //region PUBLIC METHODS

    // region Intent Builders - Public
    @NonNull
    static Intent createLoadIntent(@NonNull Context context, @NonNull String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio466233_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the staleness check, because loadPlaylist only marks STALE when the max
        // age is positive; DEFAULT_MAX_AGE_MILLISECS applies only to load intents that lack this
        // extra.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    // endregion  Intent Builders - Public

    
    // region Utility Methods - Public
    @NonNull
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        // Returns UNKNOWN when nothing has been stored yet; stored values are written with name()
        // by setStatus, so valueOf maps them back to the same constant.
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(KEY_STATUS)) ?
                defaultStatus : PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, defaultStatus.name()));
    }


    @NonNull
    public static String getActionPrefix() {
        // Every action and broadcast name starts with this prefix, for example TAG +
        // ".broadcast.ERROR", so receivers can match any of them.
        return TAG + ".";
    }

    // endregion Utility Methods - Public

    // region - Getters/Setters
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(@NonNull Playlist currentPlaylist) {
        // Must be called before an ACTION_EXPAND request if no load has set a playlist, otherwise
        // the expand fails with ERROR_EXPANDING.
        Audio466233_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    // endregion  - Setters/Getters
    
    // endregion PUBLIC METHODS
    

    // region PRIVATE METHODS
    // region Constructor
    public Audio466233_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio466233_PlaylistManager");
    }
    // endregion Constructor

    // region - Utility Methods - Private
    private void setStatus(@NonNull PlaylistStatus status) {
        // The field is updated before the preferences, so broadcasts sent right after this call
        // carry the new status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit(); // Written synchronously; this runs on the worker thread.
            }
        }
    }


    /**
     * Whether the stored status says a {@link Playlist} is currently being expanded.
     * @return <code>true</code> if a {@link Playlist} is currently being expanded; otherwise <code>false</code>.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status says a {@link Playlist} is currently being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
        // both return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status says a {@link Playlist} is currently being saved or expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    // endregion Utility Methods - Private

    // region - Broadcast support
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call tells receivers which operation ended and how, for
        // example CANCELLED_LOADING versus ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }
    // endregion Broadcast support

    // region - Lifecycle
    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so every handler path can send
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy with an earlier request; the cancel intent itself is
            // still queued by super and then ignored.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id ends the service even if other requests are queued,
                // and onDestroy then cancels any builder that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_EXPAND.equals(action)) {
                // The status is set before currentPlaylist is checked, so a missing playlist is
                // recorded as ERROR_EXPANDING rather than left as the previous status.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // Each resource id defaults to 0 when the extra is absent, and
                // Resources.getStringArray throws NotFoundException for an id that does not
                // resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null filename passes this test and is
                // rejected later by savePlaylist with ERROR_SAVING and an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
                else if (oldPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // The builder starts from the old id and title, and the metadata copied
                        // below keeps the date, version, checksum, author and shuffle mode.
                        // addTracks then adds entries from the four parallel string arrays.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.dateModified = oldPlaylist.dateModified;
                            builder.version = oldPlaylist.version;
                            builder.checkSum = oldPlaylist.checkSum;
                            builder.modifiedBy = oldPlaylist.modifiedBy;
                            builder.shuffleMode = oldPlaylist.shuffleMode;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancellation of the builder, from onStartCommand or onDestroy, takes
                // precedence over a playlist that was built successfully.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, called while currentPlaylist still refers to
                    // the old one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {
                        // Saving runs synchronously on the same worker thread, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if it is null or the filename is missing
                // or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A request that has no max-age extra defaults to one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // The cancel check comes after the load, so a loaded playlist is dropped and
                    // never stored in currentPlaylist, even though loadPlaylist has already passed
                    // it to AudioService.onPlaylistLoaded.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Announce the loaded playlist
                                Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else {
                            // The status carried here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING if the handler reported
                            // failure without throwing.
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A file handler is not cancelled while the status is SAVING, so a write in progress
        // continues; a running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))) {
            fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    // endregion Lifecycle

    // region - Operations
    @Nullable
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMilliseconds) {
        Playlist output = null;
        // A new handler replaces any earlier one, so a cancel reaches the load that is currently
        // running.
        fileHandler = new Playlist.PlaylistFile();

        if (fileHandler != null) {
            try {
                // The time is taken before open, so time spent reading the file does not add to
                // the playlist's computed age.
                final long now = System.currentTimeMillis();

                fileHandler.open(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    final long age = now - fileHandler.timestamp;
                    // For example, with a max age of 86400000 and a file timestamp 90000000 ms
                    // before now, age exceeds the limit, the status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age, which is also
                    // stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH and AudioService is notified only after
                        // getPlaylist returns, so an exception from it leaves the status at
                        // LOADING or maps to ERROR_LOADING.
                        output = fileHandler.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(output);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // before the general one; a missing file becomes NOT_FOUND rather than
                // ERROR_LOADING. Neither handler broadcasts, because the caller sends
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return output;
    }

    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // A null playlist, null filename or empty filename fails before anything is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any load handler; because the status is SAVING, onDestroy leaves this
            // handler running.
            fileHandler = new Playlist.PlaylistFile(playlist);

            if (fileHandler != null) {
                try {
                    fileHandler.write(this, filename);
                    // SAVED is set and the saved broadcast is sent only when write returns without
                    // throwing; an IOException instead leads to ERROR_SAVING and an error
                    // broadcast.
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    // endregion Operations
    
    // endregion PRIVATE METHODS
}
