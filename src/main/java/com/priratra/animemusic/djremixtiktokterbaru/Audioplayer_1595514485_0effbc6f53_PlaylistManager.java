/*
 * Runs playlist loading, expansion and saving as queued background requests, reports each outcome
 * by local broadcast, and records the current PlaylistStatus both in a volatile field and in
 * private SharedPreferences so that readStatus and the isLoading-style checks can poll it from
 * elsewhere. A load reads a stored playlist, rejects it as stale when it is older than the
 * requested age, and otherwise publishes it as the shared static current playlist. An expand
 * rebuilds that current playlist with tracks from four string-array resources and can chain a
 * save, while a save writes the current playlist to a named file. A cancel arrives through
 * onStartCommand on the main thread, and the worker sees it through the cancelled flag and through
 * the active store or expander, which is why those fields are volatile. An expand or a save needs
 * a current playlist set beforehand, or it ends in an error status.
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

public class Audioplayer_1595514485_0effbc6f53_PlaylistManager extends IntentService {
    /**
     * Actions with the action. infix are requests this service handles, and those with broadcast.
     * are the results it sends back; all of them share the prefix returned by getActionPrefix.
     */
    private static final String
        ACTION_LOAD                     = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.action.LOAD",
        ACTION_SAVE                     = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.action.SAVE",
        ACTION_EXPAND                   = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.action.EXPAND",
        ACTION_CANCEL                   = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.action.CANCEL",
        ACTION_ERROR                    = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.broadcast.ERROR",
        ACTION_PLAYLIST_NOT_LOADED      = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        ACTION_PLAYLIST_LOADED          = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_EXPANDED        = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        ACTION_PLAYLIST_SAVED           = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Keys for intent extras, used both on incoming requests and on the outgoing result
     * broadcasts.
     */
    private static final String
        EXTRA_FILENAME                  = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID               = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS                    = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS         = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID              = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID             = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID       = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID        = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING      = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The preference file holds the last status under PREF_STATUS; it outlives this service
     * instance, so the status stays readable after the service stops.
     */
    private static final String PREFS_NAME    = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager";
    private static final String PREF_STATUS   = "STATUS";
    /**
     * Maximum playlist age when a load intent carries no age extra: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private static final long   DEFAULT_AGE   = 24 * 60 * 60 * 1000; //in milliseconds (eg 24 hours)

    /**
     * Lets receivers build or match action strings without the private constants; it equals the
     * common prefix of every ACTION_ constant.
     */
    public static String getActionPrefix() { return "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595514485_0effbc6f53.PlaylistManager."; }

    /**
     * Written by the worker thread through setStatus and read in onDestroy on the main thread,
     * hence volatile; each new instance starts as UNKNOWN.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared, so afterwards every load of a named file and
     * every expand that has a current playlist in this instance ends as cancelled.
     */
    private volatile boolean                cancelled;
    /**
     * The store and expander of the running worker operation are kept in fields so that the main
     * thread can cancel them mid-run.
     */
    private volatile Playlist.PlaylistStore     playlistStore;
    private volatile Playlist.PlaylistExpander  playlistExpander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist survives between requests and service instances and is reachable from
     * the static accessors; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;


    public Audioplayer_1595514485_0effbc6f53_PlaylistManager() {
        super("Audioplayer_1595514485_0effbc6f53_PlaylistManager");
    }

    /**
     * Builds a load request whose max age of zero disables the staleness check in loadPlaylist, so
     * the stored playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595514485_0effbc6f53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the status persisted by setStatus, or UNKNOWN when none has been written; it needs
     * only a context because it reads just the preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            loadStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return loadStatus;
    }

    /**
     * Expanding counts as loading here, so callers that wait for a playlist keep waiting through a
     * follow-up expansion as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return (loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; every result broadcast goes through it and stays
        // inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a write in progress is not cut
        // short by destruction; in any other status a reading or writing store is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
                playlistStore.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService calls this on a single worker thread, one intent at a time, so load, expand
     * and save requests queued together run in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status becomes LOADING first so pollers see it at once; loadPlaylist then
            // replaces it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the age extra gets DEFAULT_AGE, while one built by
                // createLoadIntent carries 0.
                long   maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_AGE);
                Playlist playlist = null;
                // A null or empty filename fails without creating a store.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the load wins even if a playlist came back.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                            // With no playlist and no cancellation the file was stale, missing or
                            // unreadable; this goes out as PLAYLIST_NOT_LOADED instead of ERROR
                            // and carries the specific status set by loadPlaylist.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before receivers hear of it, so they
                            // can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                    // An expand needs a current playlist from an earlier load or from
                    // setCurrentPlaylist; without one it ends as ERROR_EXPANDING, and the
                    // broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist currentPlaylist = getCurrentPlaylist();
                    if (currentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String currentPlaylistIdentifier = currentPlaylist.id;
                    Playlist playlist = null;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before building so that a cancel
                            // from the main thread can reach it; it takes the current playlist's
                            // id, title, description, details, metadata and options, and the new
                            // playlist is built from these plus the tracks named in the four
                            // arrays.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] trackFilenames = resources.getStringArray(filesResourceId);
                                String[] trackTitles = resources.getStringArray(titlesResourceId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.details = currentPlaylist.details;
                                playlistExpander.metadata = currentPlaylist.metadata;
                                playlistExpander.options = currentPlaylist.options;
                                playlist = playlistExpander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building because a cancel can land while addTracks runs; the
                    // built playlist is then discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistIdentifier);
                        return;
                    }

                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistIdentifier);
                    }
                    else {
                        // The audio service is notified first, then the expanded playlist replaces
                        // the current one and PLAYLIST_EXPANDED is broadcast with its id.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        // A chained save runs inside this same request, so its SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    }
                }
                else if (ACTION_SAVE.equals(action)) {
                    // Saves whatever playlist is current when this queued request runs, which may
                    // have been set by an earlier load or expand in the queue.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                }
                else if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel takes effect while an earlier request is still running instead of waiting its turn;
     * the cancel intent is still handed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Calling stopSelf without an id stops the service, and onDestroy then checks the
                // store and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the stored playlist only when it is fresh; every path leaves a status behind except
     * a store that was cancelled without failing, which the caller detects on its own.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's
                // measured age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillisec = now - playlistStore.timestamp;
                    // The playlist is stale when the max age is positive and its timestamp lies in
                    // the future or beyond the limit: with 86,400,000 ms, one saved 25 hours ago
                    // (90,000,000 ms) is stale and one saved 1 hour ago is used; a max age of 0 or
                    // less skips the check.
                    if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist here, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store and reports SAVED with a PLAYLIST_SAVED broadcast; a
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
     * an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store field lets a cancel reach this writing store, while onDestroy
            // leaves it alone because the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is mirrored to preferences so that readStatus can see it from outside
     * this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String settingId, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(settingId, newStatus.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on to any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast with the current status name, which tells receivers what
     * failed; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistIdentifier) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistIdentifier != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
}
