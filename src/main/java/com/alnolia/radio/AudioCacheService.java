/*
 * Keeps a map of cached audio items for one named cache file and coordinates the separate services
 * that download items, save and load that map, and record downloads for a cache that is no longer
 * current. Requests arrive through onStartCommand actions or bound calls; the service starts
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater and learns their outcome
 * from local broadcasts, which four inner receivers registered in onCreate handle. Every item
 * status change passes through itemStatusListener, which stamps lastChangeTime and rebroadcasts
 * it, so hasUnsavedChanges can decide when a save is needed. Maps are shared through a static
 * registry keyed by cache file name, registered before a saver or loader starts and looked up
 * again when their results arrive. Foreground state is counted: each started download takes a
 * share, each terminal report gives one back, and the last release saves the cache and leaves the
 * foreground.
 */
package com.alnolia.radio;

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

import com.alnolia.radio.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache manager.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Carries the cache file name in load and save requests, in loader and saver results, and in
     * the LOADED, SAVED and CANCELLED broadcasts sent from here.
     */
    public static final String EXTRA_FILENAME
            = "com.alnolia.radio.extra.FILENAME";

    public static final String ACTION_LOAD_CACHE
            = "com.alnolia.radio.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SAVE_CACHE
            = "com.alnolia.radio.AudioCache.action.SAVE_CACHE";

    /**
     * Read by ACTION_SAVE_CACHE: when true the save is skipped unless hasUnsavedChanges reports a
     * change newer than the last finished save; when absent or false the save always runs.
     */
    public static final String EXTRA_ONLY_IF_CHANGED
            = "com.alnolia.radio.extra.ONLY_IF_CHANGED";

    /**
     * Read from loader results: when true, a LOADED result takes the loaded map over as the
     * current one and removes the loaded file, and missing-file or error results are handled
     * quietly instead of broadcasting an error.
     */
    public static final String EXTRA_MERGE_AND_DELETE
            = "com.alnolia.radio.extra.MERGE_AND_DELETE";

    public static final String ACTION_SET_ITEM
            = "com.alnolia.radio.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD
            = "com.alnolia.radio.AudioCache.action.DOWNLOAD";

    /**
     * For ACTION_DOWNLOAD this becomes the force flag of downloadFile, which skips the
     * already-cached shortcut; the intent sent on to FileDownloader always carries false here.
     */
    public static final String EXTRA_OVERWRITE
            = "com.alnolia.radio.extra.OVERWRITE";

    /**
     * Forwarded to FileDownloader with the download and read back from its DOWNLOADED broadcast,
     * or from the updater's SAVED broadcast, to decide whether to send the autoplay PendingIntent.
     */
    public static final String EXTRA_AUTOPLAY
            = "com.alnolia.radio.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT
            = "com.alnolia.radio.extra.AUTOPLAY_INTENT";

    public static final String ACTION_DELETE
            = "com.alnolia.radio.AudioCache.action.DELETE";

    /**
     * Only starts the service: onStartCommand returns at once for it without touching the cache.
     */
    public static final String ACTION_START
            = "com.alnolia.radio.AudioCache.action.START";

    /**
     * All broadcasts below are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process that include that category see them.
     */
    public static final String BROADCAST_DOWNLOADING
            = "com.alnolia.radio.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED
            = "com.alnolia.radio.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DELETED
            = "com.alnolia.radio.AudioCache.broadcast.DELETED";

    /**
     * Sent when a non-forced download finds the item flagged cached and its file present on disk,
     * instead of starting a download.
     */
    public static final String BROADCAST_ALREADY_AVAILABLE
            = "com.alnolia.radio.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Carries the new CacheState name in EXTRA_STATUS and the item key in EXTRA_FILE, once for
     * each status change the current map reports.
     */
    public static final String BROADCAST_STATUS_CHANGE
            = "com.alnolia.radio.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Depending on the sender, EXTRA_FILE holds an empty string, the item key together with
     * EXTRA_ERROR_MESSAGE, or the downloader's error text, so listeners read both extras.
     */
    public static final String BROADCAST_ERROR
            = "com.alnolia.radio.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_SAVED
            = "com.alnolia.radio.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_LOADED
            = "com.alnolia.radio.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED
            = "com.alnolia.radio.AudioCache.broadcast.CANCELLED";

    public static final String EXTRA_ERROR_MESSAGE
            = "com.alnolia.radio.extra.ERROR_MESSAGE";

    public static final String EXTRA_FROM_URI
            = "com.alnolia.radio.extra.FROM_URI";

    public static final String EXTRA_TO_PATH
            = "com.alnolia.radio.extra.TO_PATH";

    public static final String EXTRA_FILE
            = "com.alnolia.radio.extra.FILE";

    public static final String EXTRA_STATUS
            = "com.alnolia.radio.extra.STATUS";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs with a download this service is tracking; created on first add and set back to null
     * whenever a removal empties it, so every reader goes through isPending or a null check.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads holding a share of the foreground notification; raised in
     * showForegroundNotification and lowered, never below zero, in freeForegroundNotification.
     */
    private int activeDownloadCount;

    /**
     * Set only from saveStartTime when the matching SAVED result arrives, in milliseconds like the
     * two times below.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by every item status change and by loads and merges; compared with lastSaveTime to
     * find unsaved changes.
     */
    private long lastChangeTime;

    /**
     * Name of the save in flight, or empty; a second save for the same name is dropped and saver
     * results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; a repeated load for it is dropped, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
     */
    private String loadingFileName;
    /**
     * Name of the cache the map in cacheMap belongs to; empty means no named cache, in which case
     * saves and registrations under it are rejected.
     */
    String currentCacheName = "";
    /**
     * A cache name to load once the save in flight settles; the saver receiver starts that load on
     * SAVED, CANCELLED or ERROR and empties it, and loadCache empties it when that name is loaded
     * directly.
     */
    private String queuedFileName = "";
    /**
     * When set, receives each item status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener statusListener;

    /**
     * Attached to each map this service uses so the map's own deletions turn into a DELETED
     * broadcast on success or an ERROR broadcast with the unable_to_delete_file text on failure.
     */
    private AudioCacheMap.DeleteResultListener mapCallback
            = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean result) {
            if(result) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts with capacity 1024 and the delete callback but without a status listener; onCreate
     * attaches itemStatusListener before any request is handled.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), mapCallback);

    /**
     * Each change stamps lastChangeTime before broadcasting, so a save that finished earlier no
     * longer covers the map: with lastSaveTime 4000 and a change at 5000, hasUnsavedChanges turns
     * true.
     */
    private StatusListener itemStatusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheState state) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, state.name());
                intent.putExtra(EXTRA_FILE, key);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
                if(AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(key, state);
                }
            }
        };

    /**
     * One capacity is used for every map this service creates, both at construction and in
     * switchCache and onCreate.
     */
    static int defaultCacheCapacity() {
        return 1024;
    }

    /**
     * Every call takes one share and reposts the notification under the same id, so two downloads
     * raise the count to 2 while the user still sees a single notification.
     */
    @SuppressWarnings("ConstantConditions")
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        startForeground(
                R.id.audio_download_notification,
                notification
        );
    }

    /**
     * Static so that any service in the process can find a map by its cache file name; a null or
     * empty key is ignored, a null map removes the entry, and the concurrent map is created on
     * first use.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if(key != null && key.length() > 0) {
            if(cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if(cacheMap != null) {
                cacheRegistry.put(key, cacheMap);

            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Null until the first registration, which is why getCacheMap and the merge path check it
     * before use.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Records under the key "notfound_" plus the file name, in preferences named after this class,
     * that the cache file is gone; apply writes it in the background, and a null or empty name is
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Gives back one share; only when none remain is the cache saved if dirty and the foreground
     * notification removed. With a count of 1 the release saves and stops; an extra release is
     * clamped to 0 so the next download starts counting from 1.
     */
    private void freeForegroundNotification() {
        activeDownloadCount -= 1;
        if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * The map is registered under the name before the saver starts so the saver can fetch it with
     * getCacheMap. Null or empty names, a null map, or the name already being saved are dropped; a
     * different name replaces savingFileName, so results of the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if(filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFileName)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            savingFileName = filename;
            // Captured before the saver runs so that SAVED records the moment the saved snapshot
            // began, not when it ended; changes made during the save stay newer than lastSaveTime.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for an empty key, before any registration, or for a name nothing is registered
     * under.
     */
    public static AudioCacheMap getCacheMap(String key) {

        if(key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }

        return null;
    }

    /**
     * Saves under currentCacheName only when dirty; with an empty current name startSaver rejects
     * the request and nothing happens.
     */
    private void saveCurrentCache() {
        if(hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    private void broadcastAlreadyCached(String from_uri, String to_path) {
        //noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_AVAILABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Any item status change or load moves lastChangeTime forward, and only a finished save moves
     * lastSaveTime. So the cache counts as dirty from the first change after a save started until
     * the SAVED broadcast of a save started after it.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder on the "audio_cache" channel created in onCreate is reused, so progress updates
     * and new downloads edit the same ongoing notification, which alerts only once and shows no
     * time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Backed by a set, so queuing and a later DOWNLOADING report for the same URI leave one entry
     * that a single removal clears.
     */
    private void addPendingDownload(String uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Saves the current map under any given name, unlike saveCurrentCache, which also checks for
     * changes.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Stops using the named cache when it is the current one. Its map stays registered, so a save
     * already started still finds it, and the shared EMPTY map stands in until another cache is
     * switched to.
     */
    final void closeCache(String filename) {
        if(filename != null && filename.equals(currentCacheName) && cacheMap != null) {
            // Detaching both listeners stops the closed map from stamping lastChangeTime or
            // broadcasting its changes and deletions through this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            cacheMap = AudioCacheMap.EMPTY;
            currentCacheName = "";
        }
    }

    /**
     * Each of these setters does nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemProgress(String uri, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemProgressStatus(String uri, int progress, CacheState status) {
        if(cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setItemStatus(String uri, CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        //noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For a name nothing is registered under, a fresh map is registered and the loader started;
     * its LOADED result calls here again with keepDownloadProgress true and finds the registered
     * map. For a registered name the map gets this service's listeners and, if it is a different
     * object from the map in use, absorbs it before replacing it. currentCacheName is set last;
     * the LOADED handler only accepts a result whose name matches it.
     */
    final void switchCache(String filename, boolean keepDownloadProgress) {

        AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheCapacity(), mapCallback);
            cache.statusListener = itemStatusListener;
            cacheMap = cache;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            cache.deleteListener = mapCallback;
            cache.statusListener = itemStatusListener;
            if(keepDownloadProgress && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }

        currentCacheName = filename;

    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; returns false for a null or empty URI, a null map, or when
     * ConnectivityHelper reports no connection. The pending check comes first so a repeated
     * request neither requeues the item nor takes a second foreground share.
     */
    public final boolean downloadFile(String uri, boolean force, boolean autoplay,
                                      PendingIntent autoplayIntent) {

        //noinspection ConstantConditions
        if (isPending(uri)) return true;

        if (cacheMap != null && uri != null && uri.length() > 0) {

            // The cached flag alone is not trusted: the file must still exist, otherwise the item
            // is downloaded again.
            if (!force && cacheMap.isCached(uri)) {
                String fileName = cacheMap.getFilePath(uri);
                if (new File(fileName).exists()) {
                    cacheMap.setStatus(uri, CacheState.READY);
                    broadcastAlreadyCached(uri, fileName);
                    return true;
                }
            }

            if (ConnectivityHelper.isAvailable()) {

                // The item is marked QUEUED and given its file path before the downloader starts,
                // and the directory is created first so the downloader has somewhere to write.
                cacheMap.setStatus(uri, CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String filePath = cacheMap.createFilePath(uri);

                cacheMap.setFilePath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class)
                        .putExtra(EXTRA_FROM_URI, uri)
                        .putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri))
                        .putExtra("com.alnolia.radio.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra(EXTRA_AUTOPLAY, autoplay)
                        .putExtra("com.alnolia.radio.extra.AUDIO_CACHE_FILENAME", currentCacheName)
                        .putExtra("com.alnolia.radio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> badMimes = new ArrayList<>();
                badMimes.add("text/html");
                intent.putStringArrayListExtra("com.alnolia.radio.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                // Each download started here takes a share of the foreground notification, which
                // its DOWNLOADED, CANCELLED or ERROR report releases.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build(
                        )
                );
                // The URI joins pendingDownloads only after the service is started; its results
                // arrive later as broadcasts, by which time the entry is in place for isPending.
                startService(intent);
                addPendingDownload(uri);
                return true;

            }

        }

        return false;

    }

    /**
     * Returns an empty string once the service is destroyed.
     */
    public final String getCacheDirectory() {
        return cacheMap != null? cacheMap.getDirectory(): "";
    }

    /**
     * The loader is started with startService; a null or empty name, or the name already loading,
     * is dropped. Loading a name that was queued behind a save empties the queue so it is not
     * loaded twice.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(loaderIntent);
            if(filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        //noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets only the cached flag on the item, leaving its status unchanged.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if(cacheMap != null) {
            cacheMap.setCached(uri, flag);
        }
    }

    /**
     * Sends an ERROR with an empty EXTRA_FILE and no message, used when the failing result carries
     * nothing to report.
     */
    final void broadcastError() {
        //noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        //noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @SuppressWarnings("UnusedReturnValue")
    public final boolean queueDownload(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns true whenever the item was flagged cached, even if its path is empty or the
     * background delete later fails; the outcome is reported through DELETED or ERROR broadcasts.
     * When the file is already gone, the item is unflagged and set READY with no broadcast.
     */
    public final boolean deleteCachedFile(final String from_uri) {

        if (cacheMap != null && from_uri != null && from_uri.length() > 0 &&
                cacheMap.isCached(from_uri)) {

            String filePath = cacheMap.getFilePath(from_uri);
            if (filePath != null && filePath.length() > 0) {

                if (new File(filePath).exists()) {

                    final String to_path = filePath;
                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // map is current at that time.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if(result) {
                                cacheMap.setCached(from_uri, false);
                                cacheMap.setStatus(from_uri, CacheState.READY);
                                broadcastDeleted(from_uri, to_path);
                            } else {
                                broadcastErrorMessage(from_uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, to_path));
                            }
                        }
                    });

                    deleteTask.execute(filePath);

                } else {
                    cacheMap.setCached(from_uri, false);
                    cacheMap.setStatus(from_uri, CacheState.READY);
                }
            }

            return true;

        }

        return false;
    }

    /**
     * Each lookup below falls back to an empty item, false or an empty string once onDestroy has
     * cleared the map.
     */
    public final CacheItem getCacheItem(String uri) {
        return cacheMap != null? cacheMap.getItem(uri): CacheItem.empty();
    }

    public final boolean hasCacheEntry(String uri) {
        return cacheMap != null? cacheMap.contains(uri): false;
    }

    public final boolean isCached(String uri) {
        return cacheMap != null? cacheMap.isCached(uri): false;
    }

    public final String getFilePath(String uri) {
        return cacheMap != null? cacheMap.getFilePath(uri): "";
    }

    public final String getFileName(String uri) {
        return cacheMap != null? cacheMap.getFileName(uri): "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, which are told apart only by which request the
     * name belonged to.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for this service when it was queued while
     * the same cache was current, or when the current map holds the URI; CANCELLED and ERROR are
     * also accepted for URIs still in pendingDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.alnolia.radio.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was queued under the cache name that is current now; a
            // null name never matches.
            final boolean currentCache = audioCacheFileName != null && audioCacheFileName.equals(currentCacheName);

            if ("com.alnolia.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                //noinspection ConstantConditions
                if(from_uri == null || from_uri.length() == 0 || !(currentCache || cacheMap.contains(from_uri))) {
                    return;
                }
                String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(from_uri, CacheState.DOWNLOADING);
                addPendingDownload(from_uri);

                //noinspection ConstantConditions
                Intent mgrIntent = new Intent();
                mgrIntent.setAction(BROADCAST_DOWNLOADING);
                mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
                mgrIntent.putExtra(EXTRA_FROM_URI, from_uri);
                mgrIntent.putExtra(EXTRA_TO_PATH, to_path);
                localBroadcastManager.sendBroadcast(mgrIntent);

            }

            if ("com.alnolia.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                //noinspection ConstantConditions
                if(from_uri == null || from_uri.length() == 0) {
                    return;
                }

                // Marks the item cached and DOWNLOADED in the current map, then sends the autoplay
                // PendingIntent if one was requested; a PendingIntent that was already cancelled
                // is ignored.
                if(currentCache || cacheMap.contains(from_uri)) {

                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setCached(from_uri, true);
                    cacheMap.setStatus(from_uri, CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send(); // Trigger audio playback
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }

                    // Computed before the URI leaves pendingDownloads, because isPending is false
                    // after the removal and the foreground share would then never be released.
                    boolean wasService = currentCache || isPending(from_uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from_uri, to_path);

                    if (wasService) {
                        freeForegroundNotification();
                    }
                }

                // This runs also when the first block ran, because a URI can sit in the current
                // map while the download belonged to another cache; then both maps are updated.
                if (!currentCache) {
                    // Downloaded for another cache file: let the updater record it there
                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                    // All three of cache name, URI and path must be non-empty; the updater gets
                    // the downloader's original extras, including the autoplay ones, plus these
                    // three.
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                            from_uri != null && !from_uri.isEmpty() &&
                            to_path != null && !to_path.isEmpty()) {
                        final Intent updateIntent = new Intent(
                                "com.alnolia.radio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.alnolia.radio.extra.AUDIO_CACHE_FILENAME", audioCacheFileName)
                                .putExtra("com.alnolia.radio.extra.KEY", from_uri)
                                .putExtra("com.alnolia.radio.extra.PATH", to_path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }

            }

            else if ("com.alnolia.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Progress only updates the shared notification; the item's status in the map is
                // left as it is.
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                //noinspection ConstantConditions
                if(from_uri == null || from_uri.length() == 0 || !(currentCache || cacheMap.contains(from_uri))) {
                    return;
                }
                long progress = intent.getLongExtra("com.alnolia.radio.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.alnolia.radio.extra.TOTAL_BYTES", 0);
                String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                // Show only the file name part of the path
                if(to_path == null) {
                    to_path = "";
                } else {
                    // Keeps the text after the last separator, trying '/' first and '\' only when
                    // there is no '/': "/data/a/song.mp3" shows "song.mp3", and a path with
                    // neither separator is shown whole.
                    int lastPathSep = to_path.lastIndexOf('/');
                    if (lastPathSep < 0) {
                        lastPathSep = to_path.lastIndexOf('\\');
                    }
                    if (lastPathSep >= 0) {
                        ++lastPathSep;
                        to_path = to_path.substring(lastPathSep);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(to_path)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posting under the foreground notification's id replaces that notification in
                // place instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            }

            else if ("com.alnolia.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(from_uri == null || from_uri.length() == 0
                        || !(currentCache || cacheMap.contains(from_uri) || isPending(from_uri))) {
                    return;
                }

                // A download this service queued for a cache it has since switched away from is
                // not in the current map, but its share is still released below.
                if(currentCache || cacheMap.contains(from_uri)) {
                    cacheMap.setStatus(from_uri, CacheState.CANCELLED);
                }

                // The share is given back only for downloads this service counted, either queued
                // under the current cache or still pending, and the URI leaves the pending set
                // first.
                if (currentCache || isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    freeForegroundNotification();
                }
            }

            else if ("com.alnolia.radio.FileDownloader.broadcast.ERROR".equals(action)) {

                String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(from_uri == null || from_uri.length() == 0
                        || !(currentCache || cacheMap.contains(from_uri) || isPending(from_uri))) {
                    return;
                }

                // A download this service queued for a cache it has since switched away from is
                // not in the current map, but its share is still released below.
                if(currentCache || cacheMap.contains(from_uri)) {
                    cacheMap.setStatus(from_uri, CacheState.ERROR);
                }
                // A non-empty downloader message is forwarded in EXTRA_FILE; otherwise the plain
                // empty error is sent.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if(errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_FILE, errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (currentCache || isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    freeForegroundNotification();
                }

            }

        }

    }


    /**
     * Handles saver results for the single save in flight. Each outcome clears savingFileName and
     * then starts a load queued behind the save, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alnolia.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the result for the save this service started is handled, and results for
                // other file names are ignored. SAVED sets lastSaveTime to the time that save
                // started, so only changes made before it count as saved.
                if(filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            else if ("com.alnolia.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved and the next save request or last foreground release tries again.
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            else if ("com.alnolia.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save likewise keeps the cache dirty and only reports the empty error.
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles loader results. A plain LOADED result only counts for the current cache; a
     * merge-and-delete result folds another cache file into the current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alnolia.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if(filename != null && filename.length() > 0) {

                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // Skipped when the loaded name is the current one, since deleting its file
                        // and registration would throw away the cache in use.
                        if(!filename.equals(currentCacheName)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if(cache != null) {
                                cache.deleteListener = mapCallback;
                                cache.statusListener = itemStatusListener;
                                // The map in use is absorbed into the loaded map, which then
                                // replaces it as cacheMap and is registered under the current name
                                // so later saves under that name find it.
                                if(cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;

                                registerCacheMap(currentCacheName, cacheMap);
                                // The loaded cache file lives in the app's private files
                                // directory; it is deleted in the background and the result
                                // ignored, then recorded as not found and dropped from the
                                // registry.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) { }
                                    });

                                    deleteTask.execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if(cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        // When nothing was merged, for example because the name is current or
                        // nothing was registered under it, no LOADED broadcast is sent.
                        if (merged) {
                            // Setting lastChangeTime marks the merged cache as unsaved so it is
                            // written back under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if(filename.equals(currentCacheName)) {
                        // Switching again with keepDownloadProgress true picks up the map the
                        // loader filled; the previous map is merged in only when the registered
                        // map is a different object from the one in use.
                        switchCache(filename, true);
                        if(filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamping the change time makes the loaded cache count as unsaved, so the
                        // next release of the foreground or onDestroy writes it back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }

            else if ("com.alnolia.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            else if ("com.alnolia.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete request a missing file is only recorded, with no error
                // broadcast and no change to loadingFileName.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            else if ("com.alnolia.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge-and-delete requests are not reported; other errors count only
                // for the load in flight.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }

    }


    /**
     * Handles results of the updater, which records downloads finished for a cache other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.alnolia.radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from_uri = intent.getStringExtra("com.alnolia.radio.extra.KEY");
                if(from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.alnolia.radio.extra.PATH");

                    // The autoplay PendingIntent is sent here for downloads handed to the updater.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send(); // Trigger audio playback
                            } catch (PendingIntent.CanceledException exception) { }
                        }
                    }

                    // A pending URI is removed and its foreground share released after the
                    // DOWNLOADED broadcast; a URI that is not pending only gets the broadcast.
                    if (isPending(from_uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, to_path);

                        freeForegroundNotification();

                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }

            else if ("com.alnolia.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String from_uri = intent.getStringExtra("com.alnolia.radio.extra.KEY");
                // Cancelled and failed updates only release the share of a pending URI; no
                // broadcast is sent for them.
                if(from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    freeForegroundNotification();
                }
            }

            else if ("com.alnolia.radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String from_uri = intent.getStringExtra("com.alnolia.radio.extra.KEY");
                if(from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    freeForegroundNotification();
                }
            }
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first because every receiver, listener and broadcast helper below sends through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; this one is created before any
        // download uses the "audio_cache" channel, with low importance, hidden on the lock screen,
        // and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW // IMPORTANCE_LOW: No noise
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map left as the shared EMPTY map by closeCache is replaced with a fresh one so this
        // service never edits the shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(defaultCacheCapacity(), mapCallback);
        }
        // The field initializer leaves the map without a status listener, so changes are stamped
        // and broadcast only after this line.
        cacheMap.statusListener = itemStatusListener;

        // Setting up broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnolia.radio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alnolia.radio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alnolia.radio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alnolia.radio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alnolia.radio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.alnolia.radio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alnolia.radio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alnolia.radio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.alnolia.radio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alnolia.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.alnolia.radio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alnolia.radio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnolia.radio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alnolia.radio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alnolia.radio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so late results no longer reach this
        // instance; the saver result of that save is not handled here either.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving cache if unsaved changes exist
        saveCurrentCache();

        // Detaching the listeners stops the map, still held by the registry, from calling back
        // into this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action are used without null checks, so every start request has to
        // carry an action.
        String action = intent.getAction();

        if(action.equals(AudioCacheService.ACTION_START)) {
            return START_NOT_STICKY;
        }

        // Saving audio cache (if modified since last load/save):
        if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // An empty name falls back to the current cache: no name with current "radio" saves
            // "radio", while no name and no current cache ends in startSaver rejecting the empty
            // name.
            if((filename == null || filename.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save runs even when nothing changed.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        // Loading audio cache:
        if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if((filename == null || filename.length() == 0) &&
                    currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            loadCache(filename);
        }

        else if (action.equals(ACTION_DOWNLOAD)) {
            // Download and save file
            downloadFile(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        }

        else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // Not sticky, so the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
