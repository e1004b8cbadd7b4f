/*
 * Keeps a per-file table of cached audio downloads keyed by URL and drives the helper services
 * that download files, save and load cache tables, and record finished downloads into other cache
 * files. Requests arrive as start actions in onStartCommand or as direct calls through the binder.
 * Helpers are started with intents, and their results return as local broadcasts to four inner
 * receivers registered in onCreate; these update the active map and rebroadcast AudioCache events.
 * The receivers share several pieces of state: the static registry of maps by file name, the
 * active cacheMap with currentFileName, the in-flight save and load names, the pending URL set and
 * the request count that holds the foreground notification. Change and save timestamps decide
 * whether a save is still needed. onCreate must run before any request, because it sets
 * broadcastManager, which every broadcast helper uses.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader
{
    /**
     * Registry of maps by cache file name, shared by every instance in the process. It is created
     * lazily as a ConcurrentHashMap in putCacheMap; until then getCacheMap treats it as empty.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * The map that belongs to currentFileName. switchCache and mergeAndDelete replace it, and
     * onDestroy nulls it, which is why every public accessor checks for null first.
     */
    AudioCacheMap cacheMap;
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy. The null checks in onCreate stop a second registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate and used by every broadcast helper, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * cacheListener forwards each state change here when this is non-null.
     */
    private TrackInfoLoader.CacheControllerListener controllerListener;
    /**
     * Counts downloads started by requestDownload that have not reported an outcome. onRequestDone
     * lowers it, and when it reaches zero the cache is saved and the foreground notification is
     * removed.
     */
    private int activeRequests;
    /**
     * Save time of the last confirmed save, taken from saveStartTime rather than from the moment
     * the confirmation arrived.
     */
    private long lastSaveTime;
    /**
     * Time of the most recent map change, set by markChanged.
     */
    private long lastChangeTime;
    /**
     * Set when startSaver launches a save. markSaved copies it into lastSaveTime once the saver
     * confirms.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the active map belongs to, with "" meaning none has been chosen.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and each download is tagged with it so results
     * can be matched to the active map.
     */
    private String currentFileName = "";
    /**
     * Name whose save is in flight. startSaver refuses to start a second save for the same name,
     * and the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight. startLoader ignores a repeat request for it, and the loader
     * receiver clears it on each outcome it accepts for that name.
     */
    private String loadingFileName;
    /**
     * A name to load once the current save ends. The saver receiver starts its loader on every
     * outcome, and startLoader clears it when it loads that name directly.
     */
    private String nextFileName = "";
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so every build and notify updates the one download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose downloads are in flight. It is null whenever it is empty, so each reader must
     * treat null as "nothing pending".
     */
    private Set<String> pendingUrls;
    /**
     * Installed on every map this service creates or activates. It turns the map's delete results
     * into a DELETED broadcast or an ERROR broadcast that carries a readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Installed as the state listener of whichever map is active. Each change is timestamped so a
     * later save picks it up, then rebroadcast as STATUS_CHANGE and passed on to
     * controllerListener.
     */
    private TrackInfoLoader.CacheControllerListener cacheListener = new TrackInfoLoader.CacheControllerListener()
    {
        @Override
        public final void onStateChanged(final String key, final CacheItem.CacheState state)
        {
            markChanged();
            broadcastStatus(key, state);

            if (controllerListener != null)
            {
                controllerListener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Gives cacheMap a value before onCreate runs. onCreate replaces it only if it is null or the
     * EMPTY sentinel.
     */
    public AudioCacheService()
    {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Clients receive a binder wrapping this instance, so they call the public methods below
     * directly instead of sending start actions.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on, and the builder below posts to channel id
        // "audio_cache", so the channel must be created before the first startForeground. It uses
        // low importance, is hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The static AudioCacheMap.EMPTY is never used as the active map, so the state listener is
        // never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // From here on, every state change in the active map marks the cache changed and is
        // broadcast.
        cacheMap.stateListener = cacheListener;

        // Listens for the five download outcomes and progress reports from FileDownloader;
        // FileDownloaderReceiver handles them.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name means no save is in flight, so the first startSaver call is not
                // refused.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same as for saves: an empty name lets the first startLoader call go ahead.
                loadingFileName = "";
            }
        }

        // Receives the outcome of startSetDownloaded requests sent to AudioCacheUpdater.
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again, rather than
        // onBind.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here, but they still cause
     * onCreate to run if the service was not alive. START_NOT_STICKY means the system does not
     * restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.START"))
        {
            // Nothing to do for this action
        }
        else if (action.equals("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.SAVE_CACHE"))
        {
            String key = intent.getStringExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current file. If both are empty, key
            // stays empty and startSaver ignores it.
            if (key == null || key.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    key = currentFileName;
                }
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save; without it, the save always runs.
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCache(key);
            }
        }
        else if (action.equals("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.LOAD_CACHE"))
        {
            String key = intent.getStringExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");

            if (key == null || key.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    key = currentFileName;
                }
            }

            // startLoader drops empty names and a repeat of the load already in flight.
            startLoader(key);
        }
        else if (action.equals("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action
        }
        else if (action.equals("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DOWNLOAD"))
        {
            final String url = intent.getStringExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI");
            final boolean force = intent.getBooleanExtra(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY_INTENT");
            // The DOWNLOAD extras map one-to-one onto the requestDownload parameters, and the
            // pending intent may be null.
            requestDownload(url, force, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.action.DELETE"))
        {
            final String url = intent.getStringExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI");
            deleteCached(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, then any pending change is saved while cacheMap is still
     * set. The listeners are then detached and cacheMap nulled, so later public calls become
     * no-ops.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay in the static registry after this service is gone, so its callbacks are
        // cut off here.
        if (cacheMap != null)
        {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Delegates to the active map and does nothing once the service is destroyed.
     */
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, caching is disabled or the key is not
     * cached. Otherwise it returns true, even while the file deletion is still running in the
     * background.
     */
    public final boolean deleteCached(final String key)
    {
        if (cacheMap == null || key == null || key.length() <= 0 ||
            !CacheSettings.isCacheEnabled())
        {
            return false;
        }

        if (!cacheMap.isCached(key))
        {
            return false;
        }

        final String path = cacheMap.getPath(key);

        // An entry with no recorded path counts as deleted without any change to its state.
        if (path == null || path.length() <= 0)
        {
            return true;
        }

        // An existing file is removed by a FileDeleter, and the outcome arrives in the callback.
        // On success the entry is unlocked, set to READY and a DELETED broadcast is sent; on
        // failure an ERROR broadcast carries the path in its message.
        if (new File(path).exists())
        {
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public final void onFinished(boolean result)
                {

                    if (result)
                    {
                        cacheMap.setLocked(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                    }
                    else
                    {
                        broadcastFileError(key, getString(R.string.
                            unable_to_delete_file, path));
                    }
                }
            });
            deleter.execute(path);
        }
        else
        {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setLocked(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. FileDownloader is sent CANCEL with the
     * key, and its CANCELLED broadcast then updates the state and the request count in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key)
    {
        if (cacheMap == null || key == null || key.length() <= 0)
        {
            return;
        }

        final CacheItem.CacheState state = cacheMap.getState(key);

        if (state == CacheItem.CacheState.QUEUED ||
            state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", key);
            intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TIMESTAMP",
                System.currentTimeMillis());
            intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
            startService(intent);
        }
    }

    /**
     * Plain download: no forced re-download, no autoplay and no pending intent.
     */
    public final boolean download(String key)
    {
        return requestDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file exists (an ALREADY_IN_CACHE
     * broadcast is sent) or when a download was started. Returns false when there is no map, the
     * key is empty, or caching is disabled and the file is not cached.
     */
    public final boolean requestDownload(final String key, final boolean force,
                                         final boolean autoplay,
                                         final PendingIntent pendingIntent)
    {
        // Checked before the null checks because isPending itself handles a null key. A second
        // request for an in-flight URL starts nothing.
        if (isPending(key))
        {
            return true;
        }

        if (cacheMap == null || key == null || key.length() <= 0)
        {
            return false;
        }

        // With force false, an entry marked cached whose file still exists on disk is reported and
        // nothing is downloaded. If the file has vanished, the request falls through to a fresh
        // download. force only skips this check.
        if (!force && cacheMap.isCached(key))
        {
            final String path = cacheMap.getPath(key);

            if (new File(path).exists())
            {
                cacheMap.setState(key,
                    CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", key);
                intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // This check comes after the cached-file check, so an already-cached file is still
        // reported while caching is disabled.
        if (!CacheSettings.isCacheEnabled())
        {
            return false;
        }

        // Clears any file name left in the shared builder from an earlier download before the
        // notification is shown.
        Notification notification = getNotificationBuilder().
        setContentText("").build();

        // Every download started here raises the count that onRequestDone lowers. All
        // requests share one notification id, so repeated calls update a single notification.
        activeRequests++;
        startForeground(R.id.audio_download_notification, notification);

        // Mark as queued before the downloader reports its own state
        cacheMap.setState(key, CacheItem.CacheState.QUEUED);
        // The directory is created and the destination path is stored in the map before the
        // downloader starts, so getCachedPath and the DOWNLOADED handler already see the path.
        final File cacheDir = new File(cacheMap.getDirectory());
        cacheDir.mkdirs();
        final String toPath = cacheMap.createPath(key);
        cacheMap.setPath(key, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", key);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH", cacheMap.getPath(key));
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUDIO_CACHE_FILENAME",
            currentFileName);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TIMESTAMP",
            System.currentTimeMillis());

        if (pendingIntent != null)
        {
            intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY_INTENT",
                pendingIntent);
        }

        // The downloader always receives OVERWRITE false; force has no effect past the cached-file
        // check.
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // A response typed text/html is to be treated as unacceptable, so an HTML page is not
        // stored as audio.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
            "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
        startService(intent);
        // Once recorded here, repeat requests for this URL return early at the isPending check
        // until an outcome removes it.
        addPendingUrl(key);

        return true;
    }

    // Remembers when the cache map last changed, compared with the last save
    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Called only when the saver confirms SAVED for savingFileName. The save counts from when it
     * started, so a change made while it ran is still saved later.
     */
    private void markSaved()
    {
        lastSaveTime = saveStartTime;
    }

    /**
     * Example: a change at 1000 ms, a save starting at 2000 ms and another change at 2500 ms. When
     * SAVED arrives, lastSaveTime becomes 2000, and 2500 > 2000 still reports a pending change.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set ignores duplicates, so DOWNLOADING reports for a URL that is already pending change
     * nothing.
     */
    private void addPendingUrl(String url)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * Sets the set back to null when it empties, which keeps the null-means-empty rule of
     * isPending.
     */
    private void removePending(String url)
    {
        if (pendingUrls == null)
        {
            return;
        }

        pendingUrls.remove(url);

        if (pendingUrls.isEmpty())
        {
            pendingUrls = null;
        }
    }

    final boolean isPending(String url)
    {
        if (pendingUrls == null || url == null)
        {
            return false;
        }

        return pendingUrls.contains(url);
    }

    /**
     * Example: two downloads raise the count to 2. The first outcome lowers it to 1 and the
     * notification stays. The second lowers it to 0, the cache is saved if changed, and
     * stopForeground(true) removes the notification. Clamping at zero absorbs outcomes that were
     * never counted, such as downloads tagged with the current file but started elsewhere.
     */
    private void onRequestDone()
    {
        activeRequests--;

        if (activeRequests <= 0)
        {
            activeRequests = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves only the current file's map, and only if a change is newer than the last confirmed
     * save. An empty current name is ignored by startSaver.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * The active map is saved under the given name, which also registers it under that name in the
     * static registry.
     */
    private void saveCache(String key)
    {
        startSaver(key, cacheMap);
    }

    /**
     * The intent carries only the file name; the map itself is published in the static registry
     * under that name just before. A second save for the name already being saved is refused until
     * its outcome clears savingFileName. saveStartTime records when this save began.
     */
    private void startSaver(String key, AudioCacheMap cache)
    {
        if (key != null && key.length() > 0 && cache != null &&
            !key.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, cache);
            intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME", key);
            savingFileName = key;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
     * one. Any empty argument drops the request.
     */
    private void startSetDownloaded(String cacheFilename, String key,
                                    String path, Intent source)
    {
        if (cacheFilename == null || cacheFilename.isEmpty() ||
            key == null || key.isEmpty() ||
            path == null || path.isEmpty())
        {
            return;
        }

        Intent intent = new Intent(
            "com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, getApplicationContext(), AudioCacheUpdater.class);

        if (source != null)
        {
            // Every extra of the downloader's broadcast is copied, including AUTOPLAY and
            // AUTOPLAY_INTENT, which the updater receiver reads from its SAVED broadcast. The
            // three extras below then override any copies with the same names.
            intent.putExtras(source.getExtras());
        }

        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUDIO_CACHE_FILENAME",
            cacheFilename);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.KEY", key);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    final void broadcastDeleted(String URI, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", URI);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", from);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name string, not as the enum value.
     */
    private void broadcastStatus(final String filename, final CacheItem.CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.STATUS", state.name());
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }
        else
        {
            return false;
        }
    }

    public final void setLocked(String key, boolean value)
    {
        if (cacheMap != null)
        {
            cacheMap.setLocked(key, value);
        }
    }

    final void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0 ||
            filename.equals(loadingFileName))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        if (filename.equals(nextFileName))
        {
            nextFileName = "";
        }
    }

    final void broadcastLoaded(final String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(final String filename,
                                  final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when a load or save fails or a
     * download error has no text.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the part after the last separator. "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3"
     * gives "y.mp3" because the backslash is looked for only when no slash exists, "song.mp3" is
     * returned unchanged and null gives "".
     */
    private static String getFileName(final String path)
    {
        if (path == null)
        {
            return "";
        }

        int index = path.lastIndexOf('/');

        if (index < 0)
        {
            index = path.lastIndexOf('\\');
        }

        if (index >= 0)
        {
            return path.substring(index + 1);
        }

        return path;
    }

    /**
     * Built once and then mutated by each caller. Content text and progress set for one download
     * stay in place until another caller overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.
                Builder(getApplicationContext(), "audio_cache").
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set, so its LOADED result
     * goes to mergeAndDelete. Names flagged as not found in preferences are skipped, and so is the
     * current file. loadingFileName is not set, so these loads bypass the startLoader guard.
     */
    public final void loadAndMerge(String key)
    {
        if (key.length() > 0)
        {
            boolean fileNotFound = false;

            if (key.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null)
                {
                    fileNotFound = prefs.getBoolean(
                        "notfound_" + key, false);
                }
            }

            if (!fileNotFound && !key.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME", key);
                intent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Stores "notfound_" plus the key in the "AudioCacheService" preferences, which loadAndMerge
     * checks before every merge load. apply() writes in the background and does not report
     * failure.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key == null || key.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE);

        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
        {
            return;
        }

        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * True when the active map has any entry for the key; isCached is the narrower cached test.
     */
    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }
        else
        {
            return false;
        }
    }

    public final String getCachedPath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPath(key);
        }
        else
        {
            return "";
        }
    }

    /**
     * Does nothing for an empty key or the current file. If no file was chosen yet, the map for
     * key is activated with onDemand true, so entries made before any file was chosen can be
     * merged into it. Otherwise the current map is published and saved under its old name first,
     * then the switch happens without merging.
     */
    public final void switchTo(String key)
    {
        if (key.length() <= 0)
        {
            return;
        }

        if (cacheMap != null)
        {
            if (key.equals(currentFileName))
            {
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0)
            {
                switchCache(key, true);
                return;
            }

            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }

        switchCache(key, false);
    }

    /**
     * A registry hit reuses that map, and its listeners are reattached because onDestroy may have
     * detached them. A miss installs a fresh empty map, registers it and starts its loader. When
     * that load reports LOADED for the current name, this runs again with onDemand true; if the
     * map then registered is a different object, merge is called on it with the active map as
     * argument before it becomes active.
     */
    private void switchCache(String filename, boolean onDemand)
    {
        AudioCacheMap cache = getCacheMap(filename);

        if (cache == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.stateListener = cacheListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.stateListener = cacheListener;

            if (onDemand && cacheMap != null && cache != cacheMap)
            {
                cache.merge(cacheMap);
            }

            cacheMap = cache;
        }

        currentFileName = filename;
    }

    /**
     * Runs when a MERGE_AND_DELETE load completes for a name other than the current one. Returns
     * false if that name is current or has no registered map.
     */
    private boolean mergeAndDelete(final String key)
    {
        if (key == null || key.length() <= 0 || key.equals(currentFileName))
        {
            return false;
        }

        AudioCacheMap cache = getCacheMap(key);

        if (cache == null)
        {
            return false;
        }

        // The loaded map calls merge with the previous active map as argument, becomes active and
        // is republished under currentFileName, so the next save writes the combined data under
        // the current name.
        if (cache != null)
        {
            cache.deleteListener = deleteListener;
            cache.stateListener = cacheListener;

            if (cache != cacheMap && cacheMap != null)
            {
                cache.merge(cacheMap);
            }

            cacheMap = cache;
            putCacheMap(currentFileName, cacheMap);
        }

        // The source file lives in the app's private files directory. It is deleted in the
        // background and the result is ignored. The name is then flagged as not found and dropped
        // from the registry, so loadAndMerge never loads it again.
        final File cacheFile = getFileStreamPath(key);
        final String path = cacheFile.getAbsolutePath();

        if (cacheFile.exists())
        {
            FileDeleter deleter = new FileDeleter(
                new FileDeleter.DeleteCallback()
            {
                @Override
                public final void onFinished(boolean result)
                {
                }
            });
            deleter.execute(path);
        }

        markNotFound(this, key);

        if (key != null && key.length() > 0 && audioCacheMaps != null)
        {
            audioCacheMaps.remove(key);
        }

        return true;
    }

    /**
     * Once the service is destroyed, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(final String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    /**
     * A null map removes the name's entry, and an empty name is ignored. The registry is static,
     * so maps outlive this service instance.
     */
    public static void putCacheMap(final String key, final AudioCacheMap cache)
    {
        if (key == null || key.length() <= 0)
        {
            return;
        }

        if (audioCacheMaps == null)
        {
            audioCacheMaps = new ConcurrentHashMap<>();
        }

        if (audioCacheMaps == null)
        {
            return;
        }

        if (cache != null)
        {
            audioCacheMaps.put(key, cache);
        }
        else
        {
            audioCacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created, or a name with no entry.
     */
    public static AudioCacheMap getCacheMap(final String key)
    {
        if (key == null || key.length() <= 0 || audioCacheMaps == null)
        {
            return null;
        }

        return audioCacheMaps.get(key);
    }

    /**
     * Handles outcomes of startSetDownloaded. Only SAVED sends DOWNLOADED; CANCELLED and ERROR
     * only release the pending entry and the request count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String toURI = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.KEY");

                if (toURI != null && toURI.length() > 0)
                {
                    final String path = intent.getStringExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", false);

                    // The autoplay intent fires before any bookkeeping. A cancelled pending intent
                    // is ignored.
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                ;
                            }
                        }
                    }

                    // If the active map also held this key, the downloader handler has already
                    // cleared the pending entry, so this branch only broadcasts again. If the
                    // active map lacked the key, this is where the URL and its request count are
                    // released.
                    if (isPending(toURI))
                    {
                        removePending(toURI);
                        broadcastDownloaded(toURI, path);
                        onRequestDone();
                    }
                    else
                    {
                        broadcastDownloaded(toURI, path);
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheUpdater.broadcast.CANCELLED"
                .equals(action))
            {
                final String toURI = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.KEY");

                if (toURI != null && toURI.length() > 0)
                {
                    if (isPending(toURI))
                    {
                        removePending(toURI);
                        onRequestDone();
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheUpdater.broadcast.ERROR"
                .equals(action))
            {
                final String toURI = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.KEY");

                if (toURI != null && toURI.length() > 0)
                {
                    if (isPending(toURI))
                    {
                        removePending(toURI);
                        onRequestDone();
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Merge loads and plain loads are told apart by the MERGE_AND_DELETE
     * extra each result carries.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");

                if (filename == null || filename.length() <= 0)
                {
                    ;
                }
                else
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete)
                    {
                        // A successful merge marks the cache changed, so the combined map is saved
                        // later, and reports LOADED. loadingFileName is left alone because merge
                        // loads never set it.
                        if (mergeAndDelete(filename))
                        {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        switchCache(filename, true);

                        if (filename.equals(nextFileName))
                        {
                            nextFileName = "";
                        }

                        markChanged();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.CANCELLED"
                .equals(action))
            {
                final String filename = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");

                // Only the load in flight counts. A stale CANCELLED for another name is dropped.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                .equals(action))
            {
                final String filename = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.MERGE_AND_DELETE", false);

                // A merge source that no longer exists is flagged so loadAndMerge skips it from
                // now on. A plain load that is not found becomes a generic error.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheLoader.broadcast.ERROR"
                .equals(action))
            {
                final String filename = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped silently. Only the plain load in flight is
                // reported.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each accepted outcome clears savingFileName and starts any load queued in nextFileName.
     * Outcomes for a name other than the one being saved are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    // Only a confirmed save advances lastSaveTime. After CANCELLED or ERROR the
                    // changes stay pending, so the next saveIfChanged saves again.
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheSaver.broadcast.CANCELLED"
                .equals(action))
            {
                final String filename = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCacheSaver.broadcast.ERROR"
                .equals(action))
            {
                final String filename = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each download result is tagged with the cache file that was current when it was requested.
     * It touches the active map when that tag is still current or when the active map already
     * tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(
                "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = filename != null && filename.equals(currentFileName);

            if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.DOWNLOADING"
                .equals(action))
            {
                final String key = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrent || cacheMap.contains(key)))
                {
                    final String path = intent.getStringExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URL here also covers downloads started elsewhere, so a later
                    // requestDownload for it returns early.
                    addPendingUrl(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI", key);
                    downloadingIntent.putExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.DOWNLOADED"
                .equals(action))
            {
                final String toURI = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI");

                if (toURI != null && toURI.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(toURI))
                    {
                        final String path = intent.getStringExtra(
                            "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH");
                        // The entry is locked and marked DOWNLOADED before autoplay fires and
                        // before the broadcast, so listeners see the final state.
                        cacheMap.setLocked(toURI, true);
                        cacheMap.setState(toURI,
                            CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(
                            "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    ;
                                }
                            }
                        }

                        // Computed before removePending, because removePending clears the entry
                        // that isPending tests. A download that was pending or tagged with the
                        // current file releases one request count.
                        boolean releaseLock = isCurrent ||
                            isPending(toURI);
                        removePending(toURI);
                        broadcastDownloaded(toURI, path);

                        if (releaseLock)
                        {
                            onRequestDone();
                        }
                    }

                    // A download tagged with another cache file is also recorded in that file
                    // through the updater, whether or not the active map held the key.
                    if (!isCurrent)
                    {
                        final String path = intent.getStringExtra(
                            "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH");
                        startSetDownloaded(filename, toURI, path, intent);
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.PROGRESS"
                .equals(action))
            {
                final String key = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrent || cacheMap.contains(key)))
                {
                    final long progress = intent.getLongExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.TO_PATH");
                    // The notification shows only the last path segment of the destination.
                    String displayName = path == null ? "" : getFileName(path);
                    // The long byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap:
                    // 3,000,000,000 bytes becomes -1,294,967,296. With both values 0,
                    // setProgress(0, 0, false) removes the progress bar.
                    Notification notification = getNotificationBuilder().
                        setContentText(displayName).
                        setProgress((int) totalBytes, (int) progress, false).
                        build();
                    // Uses the id passed to startForeground, so the foreground notification itself
                    // is updated.
                    notificationManager.notify(R.id.audio_download_notification,
                        notification);
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.CANCELLED"
                .equals(action))
            {
                final String key = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrent || cacheMap.contains(key)))
                {
                    cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                    // Releases the request count for downloads that were pending or tagged with
                    // the current file, mirroring the DOWNLOADED branch.
                    if (isCurrent || isPending(key))
                    {
                        removePending(key);
                        onRequestDone();
                    }
                }
            }
            else if ("com.example.lyrics.musicaletra.daumachance.letra.mp3.FileDownloader.broadcast.ERROR"
                .equals(action))
            {
                final String key = intent.getStringExtra(
                    "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrent || cacheMap.contains(key)))
                {
                    cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    final String errMessage = intent.getStringExtra(
                        "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.ERROR_MESSAGE");

                    // A downloader message is passed on with the key as FILE. Without a message,
                    // only the generic empty error is sent.
                    if (errMessage != null && errMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                            "com.example.lyrics.musicaletra.daumachance.letra.mp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(
                            "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.ERROR_MESSAGE", errMessage);
                        errorIntent.putExtra(
                            "com.example.lyrics.musicaletra.daumachance.letra.mp3.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (isCurrent || isPending(key))
                    {
                        removePending(key);
                        onRequestDone();
                    }
                }
            }
        }
    }
}
