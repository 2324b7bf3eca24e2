/*
 * Keeps a cache of downloaded audio items, keyed by source URI, in an AudioCacheMap, and runs the
 * work around it through helper services: FileDownloader fetches files, and AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater store and restore maps under a named file. Requests come
 * in as start intents to onStartCommand or as direct calls from bound clients. Each helper reports
 * back by local broadcast to one of four inner receivers registered in onCreate. Those receivers
 * update the active map, the pendingDownloads set and foregroundCount, then send this service's
 * own broadcasts. Status changes stamp lastChangeTime and finished saves stamp lastSaveTime.
 * saveIfChanged writes the active map only when the change time is the later of the two.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The item accessors near the end of the class read and write whichever map is active at the
 * moment of the call. Their results can therefore change after switchCacheFile, or after a loader
 * reply replaces the map.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Names the cache file the active map belongs to; an empty string means none has been chosen.
     * switchCacheFile treats the empty case as a first selection, and the save and load actions
     * fall back to this name when their intent carries no filename.
     */
    private String currentFile = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that called showForeground and have not yet reported completion,
     * cancellation or error. Each decrement clamps it at zero, and reaching zero is what saves the
     * map and removes the foreground notification.
     */
    private int foregroundCount;
    /**
     * Installed on every map this service makes active. The map reports the outcome of deleting an
     * item's file: success becomes a DELETED broadcast with the key and path, failure becomes an
     * ERROR broadcast whose message is the localized text with the path filled in.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is created, so the map exists before onCreate runs. onCreate
     * replaces it only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the saver is writing; an empty string means no save is in progress.
     * startSaving skips a second request for the same name until the saver receiver clears this
     * field, so repeated saves of one file do not overlap.
     */
    private String savingFilename;
    /**
     * Wall-clock milliseconds set only when the saver reports SAVED for savingFilename. A
     * cancelled or failed save leaves it unchanged, so the change stays pending for the next
     * saveIfChanged.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by each loader merge. Example: a change at 1000 and a
     * save completing at 1500 mean nothing is pending. A further change at 2000 makes
     * isChangedSinceSave true again.
     */
    private long lastChangeTime;
    /**
     * Name passed to the last loader started through startLoader; an empty string means idle.
     * Loader replies for CANCELLED, FILE_NOT_FOUND and ERROR are acted on only when their filename
     * matches this field.
     */
    private String loadingFilename;
    /**
     * A file to load once the current save ends. Each saver reply (saved, cancelled or error)
     * starts the loader for it and clears it. startLoader also clears it when it loads the same
     * name directly.
     */
    private String pendingLoadFile = "";
    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast for the same change;
     * while null, only the broadcast is sent.
     */
    private CacheStatusSource.StatusListener externalStatusListener;
    /**
     * Static, so the registry outlives any one service instance and is shared within the process.
     * It is created lazily as a ConcurrentHashMap, which rejects null keys and values;
     * registerCacheMap therefore removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs with a download in flight. The set is created on first use and dropped back to null
     * whenever a removal leaves it empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Becomes the statusListener of the active map. Each change stamps lastChangeTime before
     * anything else, which is what later lets saveIfChanged and the download completion paths
     * decide that the map needs writing.
     */
    private CacheStatusSource.StatusListener statusBroadcaster = new CacheStatusSource.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_CACHESTATECHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers rebuild it with
            // CacheItem.CacheState.valueOf.
            intent.putExtra(BROADCAST_INTENT_EXTRA_STATUS, status.name());
            intent.putExtra(BROADCAST_INTENT_EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);
            if (null != externalStatusListener) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * ACTION_* values are the commands onStartCommand accepts, BROADCAST_ACTION_* values are the
     * events this service sends, and the EXTRA keys are shared by both directions and by the
     * helper services.
     */
    public static final String ACTION_START = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.action.DELETE";
    public static final String BROADCAST_ACTION_LOADED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_CACHESTATECHANGED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DELETED = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.priratra.animemusic.djremixtiktokterbaru.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_INTENT_EXTRA_FILE = "com.priratra.animemusic.djremixtiktokterbaru.extra.FILE";
    public static final String BROADCAST_INTENT_EXTRA_STATUS = "com.priratra.animemusic.djremixtiktokterbaru.extra.STATUS";
    public static final String BROADCAST_INTENT_EXTRA_FROM_URI = "com.priratra.animemusic.djremixtiktokterbaru.extra.FROM_URI";
    public static final String BROADCAST_INTENT_EXTRA_TO_PATH = "com.priratra.animemusic.djremixtiktokterbaru.extra.TO_PATH";
    public static final String BROADCAST_INTENT_EXTRA_PROGRESS_BYTES = "com.priratra.animemusic.djremixtiktokterbaru.extra.PROGRESS_BYTES";
    public static final String BROADCAST_INTENT_EXTRA_TOTAL_BYTES = "com.priratra.animemusic.djremixtiktokterbaru.extra.TOTAL_BYTES";
    public static final String BROADCAST_INTENT_EXTRA_ERROR_MESSAGE = "com.priratra.animemusic.djremixtiktokterbaru.extra.ERROR_MESSAGE";
    public static final String BROADCAST_INTENT_EXTRA_FILENAME = "com.priratra.animemusic.djremixtiktokterbaru.extra.FILENAME";
    /**
     * Item capacity handed to every AudioCacheMap built here, whether at field creation, in
     * onCreate, or in setCurrentFile when a fresh map is needed.
     */
    private static int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Assigned in onCreate before any receiver is registered. Every broadcast in and out of this
     * service goes through it, so events stay inside the app's own process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned on every bind. Bound clients then
        // call the public final methods below directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before the receiver registrations below, which all use it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager  = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The id "audio_cache" must match the one used
        // in getNotificationBuilder, or the download notification has no channel there. The
        // channel is low importance, with no badge, light or vibration, and is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Reattached on every create, so status changes on the active map are broadcast again
        // after the service is recreated.
        cache.statusListener = statusBroadcaster;
        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and nulls the field, so a later onCreate registers each once again.
        if (null == fileDownloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.ERROR");
            // Only intents that carry CATEGORY_DEFAULT match, so the helper services must add that
            // category to their broadcasts. This service's own broadcasts add it too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (null != fileDownloaderReceiver) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts the saver state as idle, so the first startSaving for any name goes
                // ahead.
                savingFilename = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. ACTION_START and ACTION_SET_ITEM only keep the service
     * started and change no state. START_NOT_STICKY tells the system not to recreate the service
     * after it is killed unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
            // When no filename is given, the current file is used. If both are empty, the name
            // stays null or empty and startSaving does nothing.
            if ((filename == null || filename.length() == 0) && null != currentFile && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save; otherwise it always runs.
            boolean only_if_changed = intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || isChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)){
            String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
            // Same fallback as for saving; an empty result makes startLoader do nothing.
            if ((filename == null || filename.length() == 0) && null != currentFile && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The URI, overwrite, autoplay and autoplay-PendingIntent extras map one to one onto
            // startDownload's parameters. The boolean extras default to false when absent.
            startDownload(
                    intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(ACTION_DELETE)) {
            // deleteItem's return value is dropped here, so a refused delete gives the caller no
            // broadcast.
            deleteItem(intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Binds a cache filename to a map for lookups by getCacheMap, including lookups from the
     * helper services. A null or empty filename is ignored. A null map removes the entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != map) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (null != filename && filename.length() > 0) {
            if (null != cacheMaps) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }
    /**
     * Records, in the private preferences file "AudioCacheService", a "notfound_" flag for the
     * filename. requestLoad reads the same key to skip the file. apply() writes to disk
     * asynchronously, but the in-memory preferences reflect the flag at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Every call counts one more in-flight download and posts the notification under the fixed id
     * audio_download_notification. PROGRESS updates and stopForeground act on that same
     * notification.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * The map is registered under the filename before the saver starts, so the saver can fetch it
     * with getCacheMap. Because startForegroundService is used, on API 26 and later the saver must
     * call startForeground soon after it starts.
     */
    private void startSaving(String filename, AudioCacheMap cacheToSave) {
        if (null != filename && filename.length() > 0) {
            if (null != cacheToSave) {
                // A repeated request for the file already being saved is dropped until the saver
                // replies and clears savingFilename.
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, cacheToSave);
                    intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }
    /**
     * Starts AudioCacheLoader for the file unless the same name is already loading. The reply
     * arrives at AudioCacheLoaderReceiver, which uses loadingFilename to match it.
     */
    final void startLoader(String filename) {
        if (null != filename && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                // A direct load of the deferred file satisfies it, so the saver receivers will not
                // start the same load again.
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }
    // Uses the registered map for the file if there is one, otherwise starts a fresh map and loads it from disk.
    private void setCurrentFile(String filename, boolean load) {
        AudioCacheMap map = getCacheMap(filename);
        if (null == map) {
            // No registered map exists, so the file's stored contents arrive later through the
            // loader. With load the active map stays, to be merged into them; else an empty one
            // becomes active at once.
            if (!load || null == cache) {
                cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }
            cache.statusListener = statusBroadcaster;
            registerCacheMap(filename, cache);
            startLoader(filename);
        } else {
            // The registered map takes over this service's listeners, so later deletes and status
            // changes are reported here. With load, the active map's items are merged into it
            // before the switch, keeping items added while the file was loading.
            map.deleteListener = deleteListener;
            map.statusListener = statusBroadcaster;
            if (load && null != cache && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Assigned last, after the map switch and loader start. When the loader replies, the
        // loader receiver compares the reply's name with this field.
        currentFile = filename;
    }
    /**
     * Writes the active map under currentFile only when a change is newer than the last completed
     * save. An empty currentFile makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFile, cache);
        }
    }
    /**
     * Like every broadcast helper here, it adds CATEGORY_DEFAULT and sends through
     * localBroadcastManager. Listeners must register for the action with that category.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by startDownload when an item's file already exists and overwrite is false; no download
     * is started in that case.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty file extra and no message, for failures not tied to a named item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastError, it names the item and carries readable text under the error-message
     * extra.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Always saves the active map, whatever the filename. An ACTION_SAVE_CACHE naming another file
     * therefore writes the active map's items under that name.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }
    /**
     * The set ignores a URI that is already present, so calling this again from the DOWNLOADING
     * broadcast does not add a second entry.
     */
    private void addPendingDownload(String filename) {
        if (null == pendingDownloads) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }
    /**
     * False while the set is null or the filename is null, so the check can run at any time.
     */
    final boolean isPendingDownload(String filename) {
        boolean result = pendingDownloads != null && filename != null &&
                pendingDownloads.contains(filename);
        return result;
    }
    /**
     * Strictly later: a change stamped in the same millisecond as a completed save counts as
     * already saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Built once and reused for the life of the instance. setContentText and setProgress change
     * this shared builder, so each later build keeps the text and progress last set on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Receivers are unregistered before saveIfChanged runs. The save it may start runs in the
     * saver after this instance is gone, and its reply is no longer received here. The listeners
     * are then detached so the map, which may still sit in the static registry, stops calling into
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (null != fileDownloaderReceiver) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (null != cache) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Loads another stored file in merge-and-delete mode, bypassing loadingFilename. The loader
     * receiver merges the active map into the loaded one and deletes the stored file. The request
     * is skipped for the current file and for names already flagged by markNotFound. An empty path
     * does nothing.
     */
    public final void requestLoad(String uriPath) {
        boolean is_file_not_found = false;
        if (uriPath.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != preferences) {
                is_file_not_found = preferences.getBoolean("notfound_" + uriPath, false);
            }
            if (false == is_file_not_found && !uriPath.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, uriPath);
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Returns true when the URI is already pending, when its file is already in the cache, or when
     * a download was started. Returns false when there is no map, the URI is null or empty, or
     * there is no network. The overwrite flag only decides whether an existing file may be reused.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            // An item whose recorded file still exists is marked READY and reported, without any
            // network access. If the file is gone, control falls through to a new download.
            if (!overwrite && cache.containsItem(fromUri)) {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // The item goes to QUEUED and the directory is created. The temporary path is recorded
            // in the map before the intent is built, so TO_PATH sent to the downloader is that
            // temporary path.
            if (NetworkUtil.isConnected()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dirs = new File(cache.getDirectory());
                dirs.mkdirs();
                String tempPath = cache.getTempPath(fromUri);
                cache.setPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
                intent.putExtra(BROADCAST_INTENT_EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was current when it started. The receiver
                // compares the tag with currentFile on every reply, so replies after a switch can
                // be routed to the updater instead of the active map.
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false, whatever was passed in; the
                // overwrite argument only took effect in the cache check above.
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Counted and shown before the downloader starts, so each started download is
                // matched by one decrement in a reply handler.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Shorthand for a download with no overwrite and no autoplay, with the same return rules as
     * startDownload.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }
    /**
     * Proceeds only with a map, a non-empty URI, a network connection and an item in the map, and
     * then returns true. An existing file is deleted on a background task: success clears the
     * item's flag, sets it READY and broadcasts DELETED, failure broadcasts an error. A missing
     * file gets the same flag and status reset without a broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (null != cache && null != uri && uri.length() > 0 && NetworkUtil.isConnected() && cache.containsItem(uri)) {
            final String path = cache.getPath(uri);
            if (null != path && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask((result) -> {
                        if (result) {
                            cache.setFlag(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    cache.setFlag(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The downloader's CANCELLED reply, handled
     * by FileDownloaderReceiver, then updates status, pendingDownloads and foregroundCount.
     */
    public final void cancelDownload(String fromUri) {
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (
                    status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    /**
     * Every branch acts only when the reply is tagged with the current file or its URI is in the
     * active map. Replies for other items are ignored, except that a finished download tagged with
     * another file is passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean is_from_current_file = false;
            String cacheFilename = intent.getStringExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUDIO_CACHE_FILENAME");
            if (null != cacheFilename && cacheFilename.equals(currentFile)) {
                is_from_current_file = true;
            }
            // Marks the item DOWNLOADING and records it as pending, without touching
            // foregroundCount; the count was raised when the download started.
            if ("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (is_from_current_file || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(BROADCAST_INTENT_EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Sets the item's flag, marks it DOWNLOADED and, when requested, fires the autoplay
            // PendingIntent. A cancelled PendingIntent is ignored, so completion handling still
            // goes on.
            if ("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (is_from_current_file || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(BROADCAST_INTENT_EXTRA_TO_PATH);
                        boolean is_pending_download = false;
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean wants_autoplay = intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY", false);
                        if (wants_autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Decided before the URI is removed below, because after removal
                        // isPendingDownload would already return false.
                        if (is_from_current_file || isPendingDownload(fromUri)) {
                            is_pending_download = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started push the count to 2. The first reply
                        // leaves 1 and the notification stays. The second reaches 0, which saves
                        // the map if it changed and removes the notification with
                        // stopForeground(true).
                        if (is_pending_download) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is recorded in that file by the updater.
                    if (!is_from_current_file) {
                        // The updater gets every extra from the downloader's reply plus the file,
                        // key and path. It records the download in that file's map, and its reply
                        // is handled by AudioCacheUpdaterReceiver. This runs even when the URI is
                        // also in the active map.
                        String toPath = intent.getStringExtra(BROADCAST_INTENT_EXTRA_TO_PATH);
                        if (null != cacheFilename && !cacheFilename.isEmpty() && null != fromUri && !fromUri.isEmpty() && null != toPath && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the foreground notification's text and progress bar in place, using the same
            // notification id. The byte counts are cast to int for setProgress.
            if ("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (is_from_current_file || cache.containsItem(fromUri)) {
                        long progressBytes = intent.getLongExtra(BROADCAST_INTENT_EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(BROADCAST_INTENT_EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(BROADCAST_INTENT_EXTRA_TO_PATH);
                        String shortName = "";
                        if (null != toPath) {
                            // The short name is the part after the last '/', or after the last
                            // '\\' if there is no '/'. Example: "/cache/audio/song.mp3" gives
                            // "song.mp3"; a path with neither separator is shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            shortName = toPath;
                            if (index >= 0) {
                                shortName = shortName.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(shortName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED. Only a pending or current-file download lowers the count,
            // with the same save and notification removal at zero as a finished download.
            if ("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (is_from_current_file || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean is_pending_download = false;
                        if (is_from_current_file || isPendingDownload(fromUri)) {
                            is_pending_download = true;
                        }
                        if (is_pending_download) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item ERROR and sends the service-level ERROR broadcast, with the
            // downloader's message when it has one. It then releases the pending entry and the
            // foreground count as the cancel branch does.
            if ("com.priratra.animemusic.djremixtiktokterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (is_from_current_file || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(BROADCAST_INTENT_EXTRA_ERROR_MESSAGE);
                        if (null != errorMessage && errorMessage.length() > 0) {
                            Intent intentError = new Intent();
                            intentError.setAction(BROADCAST_ACTION_ERROR);
                            intentError.addCategory(Intent.CATEGORY_DEFAULT);
                            intentError.putExtra(AudioCacheService.BROADCAST_INTENT_EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(intentError);
                        } else {
                            broadcastError();
                        }
                        boolean is_pending_download = false;
                        if (is_from_current_file || isPendingDownload(fromUri)) {
                            is_pending_download = true;
                        }
                        if (is_pending_download) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles replies for downloads that were recorded in another cache file. The saved case fires
     * the deferred autoplay and broadcasts DOWNLOADED whether or not the key is still pending. In
     * every case, a pending key lowers foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.KEY");
                if (null != key && key.length() > 0) {
                    String path = intent.getStringExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.PATH");
                    if (intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // Only a pending key owns a share of the foreground count, so only that branch
                    // decrements it and may save and remove the notification.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Two kinds of load replies arrive here. Those with MERGE_AND_DELETE come from requestLoad;
     * the others come from startLoader for the current file. Errors in merge mode are not
     * broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
                if (null != filename && filename.length() > 0) {
                    // The map loaded for another file takes over as the active map, with this
                    // service's listeners, after the previous active map's items are merged into
                    // it. It is then registered under currentFile. The stored file is deleted,
                    // flagged not found so requestLoad skips it later, and dropped from the
                    // registry under its old name.
                    if (intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.MERGE_AND_DELETE", false)) {
                        boolean markDeleted = false;
                        if (null != filename && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (null != newMap) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = statusBroadcaster;
                                if (newMap != cache && null != cache) {
                                    newMap.mergeFrom(cache);
                                }
                                cache = newMap;
                                registerCacheMap(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where stored maps are looked up by name.
                                File fileToDelete = getFileStreamPath(filename);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // The delete outcome is not acted on; the not-found flag below
                                    // is written either way.
                                    new FileDeleteTask((result) -> { }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (null != cacheMaps) {
                                    cacheMaps.remove(filename);
                                }
                                markDeleted = true;
                            }
                        }
                        if (markDeleted) {
                            // Stamping the change time means the merged map is written under
                            // currentFile by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.priratra.animemusic.djremixtiktokterbaru.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Only replies naming the file in savingFilename count. Every outcome frees the saver state
     * and then starts any deferred load, so a pending load is not lost when a save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    // Only a successful save moves the save time forward, which is what makes
                    // isChangedSinceSave false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (null != pendingLoadFile && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (null != pendingLoadFile && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FILENAME);
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (null != pendingLoadFile && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_INTENT_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Once onDestroy has cleared the map, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String uri) {
        CacheItem cacheItem;
        if (null != cache) {
            cacheItem = cache.getItem(uri);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }
    /**
     * Reports false when there is no active map; otherwise the answer comes from the map.
     */
    public final boolean hasItem(String uri) {
        boolean is_item = false;
        if (null != cache) {
            is_item = cache.containsItem(uri);
        }
        return is_item;
    }
    /**
     * Same check as hasItem, also false when no map is active.
     */
    public final boolean containsItem(String uri) {
        boolean is_item = false;
        if (null != cache) {
            is_item = cache.containsItem(uri);
        }
        return is_item;
    }
    /**
     * Returns an empty string when no map is active; otherwise returns the path the map stores,
     * which during a download is the temporary path.
     */
    public final String getItemPath(String uri) {
        String path = "";
        if (null != cache) {
            path = cache.getPath(uri);
        }
        return path;
    }
    public final String getItemFileName(String uri) {
        String filename = "";
        if (null != cache) {
            filename = cache.getFileName(uri);
        }
        return filename;
    }
    /**
     * The setters from here down do nothing while no map is active, for example after onDestroy.
     */
    public final void setItemProgress(String uri, int progress) {
        if (null != cache) {
            cache.setProgress(uri, progress);
        }
    }
    public final void setItemFlag(String uri, boolean flag) {
        if (null != cache) {
            cache.setFlag(uri, flag);
        }
    }
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (null != cache) {
            cache.setStatus(uri, status);
        }
    }
    public final void setItemProgressState(String uri, int progress, CacheItem.CacheState status) {
        if (null != cache) {
            cache.setProgressState(uri, progress, status);
        }
    }
    /**
     * Does nothing for the current file. The first choice of a file keeps the active map's items
     * and merges them into that file. Example: switching from "a" to "b" registers and saves "a";
     * with no map registered as "b", a fresh map becomes active, is registered as "b", and the
     * loader starts.
     */
    public final void switchCacheFile(String filename) {
        if (filename.length() > 0) {
            if (null != cache) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (null == currentFile || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerCacheMap(currentFile, cache);
                saveFile(currentFile);
            }
            // Reached after saving the previous file, or directly when no map is active. It never
            // merges, so the new file's map starts without the previous file's items.
            setCurrentFile(filename, false);
        }
    }
    /**
     * Returns an empty string when no map is active; startDownload creates this directory before
     * each download.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (null != cache) {
            path = cache.getDirectory();
        }
        return path;
    }
}
