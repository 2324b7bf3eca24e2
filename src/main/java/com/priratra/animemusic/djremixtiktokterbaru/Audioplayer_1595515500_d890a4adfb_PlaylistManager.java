/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records progress as a PlaylistStatus.
 * onHandleIntent dispatches on the intent action: loadPlaylist and savePlaylist wrap a
 * Playlist.PlaylistStore, and expansion feeds string-array resources through a
 * Playlist.PlaylistExpander. A successful load or expand replaces the static currentPlaylist, and
 * a later expand or save reads it, so those actions need a load or setCurrentPlaylist first. Each
 * setStatus call also writes the status to shared preferences, where the static getStatus helpers
 * read it. A CANCEL intent is caught in onStartCommand on the main thread and sets the volatile
 * fields that the worker checks.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595515500_d890a4adfb_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so suffixes append directly; getActionPrefix and the shared preferences file
     * name are built from it as well.
     */
    private static final String ACTION_PREFIX
            = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595515500_d890a4adfb.";
    private static final String EXTRA_PREFIX
            = "com.priratra.animemusic.djremixtiktokterbaru.";

    private static final String ACTION_LOAD
            = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action shares this prefix and is sent through LocalBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers in the same process that filter on these exact strings
     * get them.
     */
    private static final String ACTION_BROADCAST_PREFIX
            = ACTION_PREFIX + "PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance and getCurrentPlaylist can read it without a
     * running service; only a successful load, a successful expand or setCurrentPlaylist replaces
     * it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store of the most recent load or save, so that a cancel or onDestroy can reach the
     * one in flight.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so once it is set, every later load or
     * expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1595515500_d890a4adfb_PlaylistManager.class
        );
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Audioplayer_1595515500_d890a4adfb_PlaylistManager() {
        super(Audioplayer_1595515500_d890a4adfb_PlaylistManager.class.getSimpleName());
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the current status, so callers set the failure status first; a null filename or id is
     * simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent eIntent = new Intent();
        eIntent.setAction(ACTION_BROADCAST_ERROR);
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            eIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            eIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(eIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when the
            // extra is absent.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A missing or empty filename fails before any store is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns because a cancel can arrive from the main thread
                // while the load runs; any of the three signals wins over the result, even over a
                // loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // A null playlist with no cancel means NOT_FOUND, STALE or ERROR_LOADING;
                        // the status name carries which one.
                        Intent eIntent = new Intent();
                        eIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        eIntent.putExtra(EXTRA_STATUS, status.name());
                        eIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(eIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String srcPlaylistId = playlist.id;
            Playlist expandedPlaylist = null;
            // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
            // id that does not exist, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename passes this test, and
            // savePlaylist then sets ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
            } else {
                if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that a cancel on the main thread can reach it
                        // while addTracks runs; the source playlist's description, details,
                        // metadata and options are copied across so the expanded playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.description = playlist.description;
                            expander.details = playlist.details;
                            expander.metadata = playlist.metadata;
                            expander.options = playlist.options;
                            expandedPlaylist = expander
                                    .addTracks(files,
                                            titles,
                                            descriptions,
                                            types)
                                    .build();
                        }
                    }
                }
            }
            // Checked again after build because a cancel can land during expansion; a cancelled
            // expander takes priority even when a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
            } else if (!cancelled) {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (expandedPlaylist != null && saveAfterExpanding) {
                        // Runs on the same worker thread before the next queued intent; the status
                        // then moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING.
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int intentFlags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Switches the running store's mode, which the worker sees after load returns.
                loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels whatever loader or expander is
            // still active.
            stopSelf();
        }
        return super.onStartCommand(intent, intentFlags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a store that is reading, or writing outside a save,
        // is set to CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))  {
            loader.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))  {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each change is committed immediately, so components calling getStatus see every transition.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus("STATUS", s);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // These cases fail without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new store per save replaces loader, so a cancel or onDestroy acts on this save.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and the status says why:
     * STALE, ERROR_LOADING or NOT_FOUND. A store that is cancelled without failing leaves the
     * status at LOADING, and the caller's cancel check reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before the load, so time spent reading adds nothing to the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a file written 7,200,000 ms earlier, age is
                    // 7,200,000 and the playlist is FRESH; a timestamp later than now gives a
                    // negative age, which is STALE unless maxAge <= 0.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when no status has been recorded; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // preferences file named after the action prefix without its trailing dot
        SharedPreferences sharedPreferences = cw.getSharedPreferences(
                getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        // EXPANDING counts as loading here.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        // EXPANDING counts as saving here as well.
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String key, PlaylistStatus value) {
        // Must name the same preferences file that getStatus reads.
        SharedPreferences sharedPreferences = getSharedPreferences(
                getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor
                    = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast.
                sharedPreferencesEditor.commit();
            }
        }
    }
}
