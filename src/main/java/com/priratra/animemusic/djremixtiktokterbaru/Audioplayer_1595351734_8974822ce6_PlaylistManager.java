/*
 * Runs playlist load, expand and save requests as an IntentService: each request Intent is handled
 * in turn on one worker thread, while cancel requests are caught earlier in onStartCommand on the
 * main thread. A load reads a file through Playlist.PlaylistStore into the static loadedPlaylist.
 * An expand builds a fuller playlist from that one plus four string-array resources and replaces
 * it, and a save writes whatever loadedPlaylist holds, so LOAD or setLoadedPlaylist has to come
 * before EXPAND or SAVE. Each step stores its status in SharedPreferences for readStatus and
 * reports its outcome as a local broadcast.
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

public class Audioplayer_1595351734_8974822ce6_PlaylistManager extends IntentService{
    /**
     * Copy of the last status set; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy set its mode to CANCELLED from
     * the main thread to stop the current read or write.
     */
    private volatile Playlist.PlaylistStore storage;
    private volatile Playlist.PlaylistExpander expandBuilder;
    /**
     * Set by a cancel request in onStartCommand and checked by onHandleIntent between steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared by every request in the process;
     * EXPAND and SAVE both start from it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1595351734_8974822ce6_PlaylistManager() {
        super("Audioplayer_1595351734_8974822ce6_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1595351734_8974822ce6_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on a fresh, uncancelled, successful read; in every other case it
     * returns null and the status field says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        storage = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (storage != null) {
            try {
                // Taken before the read, so the age is measured from when loading started rather
                // than when it finished.
                long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Nothing is returned after a cancelled or failed read; a failed one is an error
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long elapsedTime = currentTime - storage.timestamp;
                    // With a max age of 86400000 and a stored timestamp 25 hours old, elapsedTime
                    // is 90000000, which is over the limit, so the result is STALE; a timestamp
                    // later than now gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends any
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a read or write during another status is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isReading() || storage.isWriting())) {
            storage.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }
        if (expandBuilder != null && (expandBuilder.isPending() || expandBuilder.isRunning())) {
            expandBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result, so even a loaded playlist is dropped and
                    // loadedPlaylist keeps its earlier value.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expandBuilder != null && expandBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Successful!
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver that calls getLoadedPlaylist sees
                        // the new playlist.
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers can tell an old file from a missing one.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean needsSave;
                String idString;
                Playlist unexpandedPlaylist;
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a setLoadedPlaylist call during the expand does not change which
                // playlist is expanded.
                unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    idString = unexpandedPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is ruled out here; a null one passes, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    needsSave = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Catches a cancel that arrived before expansion began, so no builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expandBuilder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expandBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Playlist-level fields are copied across unchanged; only the
                                // tracks come from the resources.
                                expandBuilder.description = unexpandedPlaylist.description;
                                expandBuilder.details = unexpandedPlaylist.details;
                                expandBuilder.metadata = unexpandedPlaylist.metadata;
                                expandBuilder.options = unexpandedPlaylist.options;
                                // The four arrays are handed over in this fixed order: files,
                                // titles, descriptions, track types.
                                expandedPlaylist = expandBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a cancel() from the main thread can land while
                    // addTracks is running.
                    if (expandBuilder != null && expandBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idString);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE request writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        if (needsSave) {
                            // The save runs inside the same request, after the EXPANDED broadcast,
                            // and sends its own SAVED or ERROR broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idString);
                    }
                } else {
                    // No playlist was loaded, so there is nothing to expand and no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the expanded playlist if an expand has run, otherwise the loaded one; a
                // null here ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand(); a cancel Intent
                // that was queued here is ignored.
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any other input, or an IOException from
     * the store, falls through to the ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage points any cancel at this write, although onDestroy leaves it
            // alone while the status is SAVING.
            storage = new Playlist.PlaylistStore(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast sent right after this call carries the new
        // status.
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCE_CLASS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at call time, so every caller sets the error status before
        // calling this.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    private static final String PREFERENCE_CLASS_NAME = "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595351734_8974822ce6.PlaylistManager";

    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Reads SharedPreferences, not the instance field, so it works with no service running and
     * reports the last stored status; it is UNKNOWN only if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_CLASS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Full action names should be prefixed with this value
    private static final String ACTION_PREFIX =
            "com.priratra.animemusic.djremixtiktokterbaru.Audioplayer_1595351734_8974822ce6.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Actions:
    // Use ACTION_LOAD Intents to start this service and load a playlist file.
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Use ACTION_EXPAND Intents to expand the loaded playlist from the resource arrays
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Use ACTION_SAVE to save the loaded/expanded playlist to a file.
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Use ACTION_CANCEL Intents to cancel a long-running loading or expanding operation.
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts:
    // PLAYLIST_LOADED is sent to indicate that a playlist has been successfully loaded.
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // PLAYLIST_NOT_LOADED is sent when no playlist could be loaded; the status extra tells why.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // PLAYLIST_EXPANDED is sent to indicate that the loaded playlist has been expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // PLAYLIST_SAVED is sent to indicate that the loaded (and optionally expanded)
    // playlist has been saved to a file.
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // ERROR is sent to indicate that there was a problem.  Inspect the extras for the status.
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extras:
    public static final String EXTRA_FILENAME = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILENAME";
    /**
     * These extras are private, so only code in this class can put them; createLoadIntent is the
     * only one shown that sets the max age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // PLAYLIST_ID can be used to match broadcasts with the loaded playlist.
    public static final String EXTRA_PLAYLIST_ID = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.extra.STATUS";

    // The most recently loaded or expanded playlist
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a caller supply a playlist for EXPAND or SAVE without running LOAD first.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the stored status, so a status left behind by a run that stopped early still counts
     * here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Cancel requests are handled here, so they take effect while another
     * Intent is still being handled in onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread; the flags
        // set here are what that thread checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                // Ask the store to stop its current load or save
                storage.mode = Playlist.PlaylistStore.LoadMode.CANCELLED;
            }
            // Stop a long-running expand operation
            if (expandBuilder != null) {
                expandBuilder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any read, write or expand
            // that is still running.
            stopSelf();
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // the ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
