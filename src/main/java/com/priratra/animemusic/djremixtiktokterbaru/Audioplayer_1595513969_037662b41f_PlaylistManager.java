/*
 * Runs playlist loading, expansion and saving as queued background jobs in an IntentService, and
 * reports each outcome through local broadcasts. LOAD reads a stored playlist, rejects it when it
 * is older than the allowed age, hands it to AudioService and keeps it as the process-wide current
 * playlist. EXPAND builds a new playlist from that current one plus track data from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can follow
 * progress through the static isLoading, isSaving and isExpanding helpers. A CANCEL intent is
 * caught in onStartCommand, ahead of the job queue, and tells the running store or expander to
 * stop.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595513969_037662b41f_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String KEY_STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand on the main thread writes cancellation into
     * store, expander and cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The field is static, so the playlist outlives any one service instance while the process
     * lives. LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1595513969_037662b41f_PlaylistManager() {
        super("Audioplayer_1595513969_037662b41f_PlaylistManager");
        // Only the field is set here. Shared preferences keep the last persisted status until the
        // first setStatus call, so getStatus may still report an earlier run's state.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent newLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.action.LOAD", null, context, Audioplayer_1595513969_037662b41f_PlaylistManager.class);
        intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
        // maxAge > 0.
        intent.putExtra("com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null, and on null the status field says why (ERROR_LOADING, STALE or
     * NOT_FOUND). After a cancel without failure the status stays LOADING, and onHandleIntent
     * reports the cancel through store.isCancelled(). The store is kept in the field so a cancel
     * can reach it mid-read.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        store = new Playlist.PlaylistStore();
        if (store == null) {
            return null;
        }
        Playlist result = null;
        try
        {
            long now = System.currentTimeMillis();

            // Load the playlist
            store.load(this, fileName);

            // Check if it was cancelled or failed
            if (store.isCancelled() || store.hasFailed()) {
                // nothing to return; a failed read is an error
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the result is STALE. A timestamp in the future gives a
                // negative age and is also STALE.
                long age = (now - store.timestamp);

                // If the file is too old, don't do anything with it
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = store.getPlaylist(this);
                // FRESH is recorded before AudioService is told and before onHandleIntent
                // broadcasts, so listeners that query getStatus see the finished state.
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(result);
            }
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so this handler must stay ahead
            // of the general one to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored.
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            String name = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(name);
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty file name fails before any store is built. The error
        // broadcast then carries the ERROR_SAVING status set just before it.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast an error
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store is held in the field so onDestroy can see a write in progress.
            store = new Playlist.PlaylistStore(playlist);

            if (store == null) {
                return;
            }

            try {
                store.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                // Broadcast an error
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Returns the shared start of the action and broadcast names, which is also PREFS_NAME without
     * the trailing dot. The extra keys use a different prefix.
     */
    public static String getPrefix()
    {
        return "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.";
    }

    private void broadcastSaved(String fileName)
    {
        // Notify that the playlist was saved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String id)
    {
        // Broadcast an error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so callers must set the failing status first.
        // fileName and id are each added only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return ( getStatus(context) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading too, so while an expansion is running both isLoading and
        // isSaving return true.
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // Apply changes synchronously
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Keeps the field, which broadcastError and the not-loaded broadcast read, in step with
        // the persisted value that the static helpers read.
        saveStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before onHandleIntent sends any broadcast. Broadcasts sent
        // through it stay within the app's process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store that is still in use is marked cancelled unless the status is SAVING, so a save
        // in progress is left to finish while a read is interrupted.
        if ((this.status != PlaylistStatus.SAVING) && (store != null) && (store.isReading() || store.isWriting()))
        {
            // This should interrupt any loading
            store.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }
        // An expander that is still running or pending is cancelled, so no expansion carries on
        // after the service is gone.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies. newLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Check if it was cancelled
                    if (this.cancelled || (store != null && store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Cancellation wins over any result. The flag set by onStartCommand, a
                        // store switched to CANCELLED or a cancelled expander each lead to
                        // CANCELLED_LOADING, even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Notify that the playlist has finished loading
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes the current one before the broadcast goes out, so
                        // receivers can fetch it through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn from the status extra why nothing loaded, for example
                        // STALE or NOT_FOUND.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String fileName = null;
                boolean shouldSave = false;
                Playlist newPlaylist = null;
                // Expansion works on the playlist left by an earlier LOAD or EXPAND. Without one,
                // the job ends with ERROR_EXPANDING and an error broadcast that has no id.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Callers must supply all four array resource ids, because a missing extra
                    // yields 0, which names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not empty. A null name passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING.
                    shouldSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check if it was cancelled
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is held in the field so that a CANCEL handled on the
                            // main thread, or onDestroy, can stop it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.description = playlist.description;
                                this.expander.details = playlist.details;
                                this.expander.metadata = playlist.metadata;
                                this.expander.options = playlist.options;

                                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if it was cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        // A cancelled expander takes priority over a playlist that was already
                        // built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist before it replaces the current
                        // one and before the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Notify that the playlist was expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (shouldSave) {
                            // The save runs inside the same job, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each outcome
                            // with its own broadcast.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else if (!this.cancelled) {
                        // This branch runs when no playlist was built and no cancel was flagged.
                        // When the flag is set, the check before building has already reported
                        // CANCELLED_EXPANDING, so no second error goes out.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist, which sets it again, or sets ERROR_SAVING
                // when the playlist or file name is missing.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if ("com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a CANCEL
        // reaches a job already running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595513969_037662b41f.PlaylistManager.action.CANCEL".equals(action)) {
                // LOAD and EXPAND jobs check this flag, while the store and expander are told
                // directly to stop any work under way.
                this.cancelled = true;

                if (store != null) {
                    store.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
