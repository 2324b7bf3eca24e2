/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL takes effect at once in onStartCommand on the main thread. Each request moves a
 * PlaylistStatus through setStatus, which keeps it in a volatile field for broadcasts and in
 * private SharedPreferences, so other components can query it through the static readStatus
 * helpers. Results reach listeners as LocalBroadcastManager intents. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which a later SAVE or EXPAND works on.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595352015_7a1200caba_PlaylistManager extends IntentService {

    // status of the current playlist operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the store of the latest load or save, replaced by each call. It is volatile because
     * onStartCommand and onDestroy set its mode to CANCELLED from the main thread while the worker
     * thread may still be using it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set, to true, by a CANCEL in onStartCommand. onHandleIntent checks it after a load
     * and before an expand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every caller through getCurrentPlaylist and setCurrentPlaylist. It is replaced
     * only after a successful load or expand, and it is what ACTION_SAVE writes.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1595352015_7a1200caba_PlaylistManager() {
        super("Audioplayer_1595352015_7a1200caba_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, because it tests
     * maxAgeMillisecs <= 0 first.
     */
    static Intent buildLoadIntent(Context context,  String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595352015_7a1200caba_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Reads the status last written by setStatus, so it can be queried from outside the running
     * service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            String status = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING ||
            s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING ||
            s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued. CANCEL
     * can therefore stop a store or expander that the worker thread is busy with. The intent is
     * still handed to super and queued, and onHandleIntent then does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish, so destroying the service does not interrupt a
        // write in progress. Reads and writes under any other status are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isReading() || store.isWriting())) {
                store.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
            }
        }

        if (expander != null &&
            (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. Every path that ends early sets a terminal status before it
     * broadcasts, so a broadcast's EXTRA_STATUS always reflects that outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day. buildLoadIntent always sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns, so a cancel that arrives
                // mid-load replaces whatever status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist is non-null only when loadPlaylist set FRESH. STALE, NOT_FOUND,
                // ERROR_LOADING, or a LOADING status left by a cancelled store all lead to the
                // not-loaded broadcast, which carries that status.
                if (playlist != null) {

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);

                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding adds tracks to the current playlist, so it fails with ERROR_EXPANDING
                // when no playlist has been loaded or expanded yet.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id names a string-array resource, and the four arrays are passed to
                // addTracks in this order. A missing extra gives 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this test, so with the
                // flag set savePlaylist(newPlaylist, null) is called and reports ERROR_SAVING
                // through broadcastError(null, null).
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // This branch does not return. newPlaylist stays null, and the else-if
                // (!cancelled) below is skipped, so only this one error is broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id); // playlist unmodified
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // A new expander is built for each request from the old id and title.
                        // Description, details, metadata and options are copied across before the
                        // tracks are added, so the new playlist keeps them.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] tracktypes = res.getStringArray(trackTypesResId);

                            expander.description = oldPlaylist.description;
                            expander.details = oldPlaylist.details;
                            expander.metadata = oldPlaylist.metadata;
                            expander.options = oldPlaylist.options;

                            newPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }

                // This catches a cancel that reached the expander during addTracks, whether from
                // onStartCommand or from onDestroy.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // The order is: status EXPANDED, AudioService told, currentPlaylist replaced and
                // broadcast, then the optional save. A save moves the status on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing, handled in onStartCommand
            }
        }
    }

    /**
     * Sent only after store.save returned without an exception.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Includes the current status name, so receivers can tell a missing filename, a cancellation
     * and a failure apart. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when the store loaded without cancel or failure and the data is
     * young enough. currentTime is taken before loading, so time spent reading does not add to the
     * age. For example, with a max age of 86,400,000 and a timestamp 7,200,000 ms before
     * currentTime, the age is 7,200,000 and the result is FRESH. A timestamp later than
     * currentTime gives a negative age, which is STALE. A cancelled store sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = currentTime - store.timestamp;
                    // A max age of zero or less accepts any age. Otherwise the age must lie in
                    // 0..maxAgeMillisecs inclusive.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new store, replacing the store field so a cancel can reach it. On
     * success it broadcasts SAVED and returns. Invalid input and an IOException both fall through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null &&
            filename != null &&
            !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(p);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds this service's broadcasts, and the preference feeds readStatus in other
     * components. Both are updated together, so the two never disagree after this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, newStatus.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns on the worker thread.
                spe.commit();
            }
        }
    }

    public static String getPrefsName() {
        return "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.";
    }

    /**
     * Playlist request type.
     */
    public static final String ACTION_LOAD = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.action.EXPAND";

    /**
     * Intent extra entries.
     */
    public static final String EXTRA_FILENAME = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.STATUS";
    /**
     * A long. Zero or less accepts a stored playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean that is honoured only when the EXPAND request also carries a non-empty filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Preference name.
     */
    private static final String PREFS_NAME = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager";

    /**
     * Preference key of the operation status.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Broadcast types in response to playlist operations.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries only the new playlist's id. The playlist itself is read through getCurrentPlaylist.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a LOAD finished without cancellation but produced no playlist. It carries the
     * status and filename.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for invalid input, cancellation and failure in all three operations.
     */
    public static final String ACTION_ERROR = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595352015_7a1200caba.PlaylistManager.broadcast.ERROR";
}
