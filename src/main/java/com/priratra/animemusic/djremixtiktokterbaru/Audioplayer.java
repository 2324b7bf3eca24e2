package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens share: each lists the playlist that its own playlist service loads,
 * or expands from the playlist arrays and saves on the first start, and plays a tapped track
 * through AudioService. On the screens that have track-info callbacks, a long press on a track shows
 * dialog 3 while its info is fetched, then dialog 2 with the screen's six track-info fields.
 */
public abstract class Audioplayer extends Activity {
    /**
     * This is the shared default; a screen whose service uses other extra names overrides
     * extraPrefix.
     */
    private static final String EXTRA_PREFIX = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListView listView;
    private Playlist playlist;
    private AudioItem selectedItem;
    private AsyncTask<?, ?, ?> trackInfoTask;
    private CharSequence trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The other two actions, LOADED and EXPANDED, both just redisplay the service's
            // current playlist.
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandNewPlaylist();
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    /**
     * The prefix of the playlist service's action and broadcast names.
     */
    abstract String actionPrefix();

    /**
     * The prefix of the playlist service's extra names.
     */
    String extraPrefix() {
        return EXTRA_PREFIX;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /*
     * The screen's track-info callbacks and fields; a screen without callbacks has no track info.
     */

    MediaLoader.LoadCallback createLoadCallback(AudioItem item) {
        return null;
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return null;
    }

    Runnable createFallbackRunnable(AudioItem item) {
        return null;
    }

    Runnable createErrorRunnable() {
        return null;
    }

    /**
     * The stream location that the screen's load callback recorded as failing.
     */
    String getFailedLocation() {
        return null;
    }

    /**
     * The six fields that dialog 2 shows, in the screen's order: the track's title, three fields
     * of its info, a comment and its location.
     */
    String[] getTrackInfo() {
        return null;
    }

    /**
     * Sets the six fields in the order of getTrackInfo and marks them ready.
     */
    void setTrackInfo(String... fields) {
    }

    boolean isTrackInfoReady() {
        return false;
    }

    String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        // The position indexes playlist.tracks in the order the adapter was built. Before the
        // first broadcast, playlist is null and AudioService stops itself.
        listView.setOnItemClickListener((parent, view, position, id) ->
                AudioService.play(this, playlist, position));
        // Having an error runnable is what marks a screen as having track-info callbacks.
        if (createErrorRunnable() != null) {
            listView.setOnItemLongClickListener((parent, view, position, id) -> {
                // prepareTrackInfo clears selectedItem, so it must run before the track is
                // selected.
                prepareTrackInfo(this);
                selectedItem = playlist.tracks.get(position);
                // showDialog calls onPrepareDialog, which starts the fetch.
                showDialog(3);
                return true;
            });
        }
        setContentView(listView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the service starts, so the reply broadcast cannot be
        // missed.
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    /**
     * With no saved playlist, a new one with the screen's id and title becomes the service's
     * current playlist, which is expanded from the playlist arrays and saved.
     */
    private void expandNewPlaylist() {
        // The new playlist is set before EXPAND is sent, so the service expands into this
        // playlist.
        setManagerPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        String extra = extraPrefix() + "extra.";
        Intent intent = createLoadIntent(getPlaylistFilename())
                .setAction(actionPrefix() + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist p) {
        playlist = p;
        List<String> titles = new ArrayList<>();
        if (p != null) {
            for (AudioItem item : p.tracks) {
                titles.add(item.title);
            }
        }
        // A null playlist shows an empty list.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            // Cancelling dialog 3 also cancels the running fetch.
            dialog.setOnCancelListener(d -> prepareTrackInfo(this));
            return dialog;
        }
        // Before the info is ready, super returns null, so no dialog 2 is made.
        if (id == 2 && isTrackInfoReady()) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Preparing dialog 3 starts the fetch: with no selected track the screen's error runnable
     * runs, with no location or a stream that failed before its fallback runnable runs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 3) {
            return;
        }
        AudioItem item = selectedItem;
        if (item == null) {
            // The runnables are posted rather than run here, so their removeDialog(3) happens
            // after dialog 3 has finished preparing.
            handler.post(createErrorRunnable());
        } else if (TextUtils.isEmpty(item.location)
                || (item.isStream() && item.location.equals(getFailedLocation()))) {
            handler.post(createFallbackRunnable(item));
        } else if (item.isStream()) {
            trackInfoTask = new MediaLoader(createLoadCallback(item), item.location).execute();
        } else {
            trackInfoTask = new TrackInfoTask(createTrackInfoCallback(item)).execute(item.location);
        }
    }

    /**
     * Ends the fetch: a running task is cancelled, and the task and the track are forgotten.
     */
    static void prepareTrackInfo(Audioplayer owner) {
        if (owner.trackInfoTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            owner.trackInfoTask.cancel(true);
        }
        owner.trackInfoTask = null;
        owner.selectedItem = null;
    }

    /**
     * Puts the screen's fields, those that are not blank, into dialog 2's text.
     */
    static void applyTrackInfo(Audioplayer owner) {
        List<String> lines = new ArrayList<>();
        for (String field : owner.getTrackInfo()) {
            if (!TextUtils.isEmpty(field)) {
                lines.add(field);
            }
        }
        // For example, fields {"Song", "", null, "128", "", "/a.mp3"} give "Song\n128\n/a.mp3".
        owner.trackInfoText = TextUtils.join("\n", lines);
    }

    /**
     * Drops dialog 2, so that it is made afresh with the current text.
     */
    static void refreshTrackInfo(Audioplayer owner) {
        // Without this, showDialog(2) reuses the cached dialog with its old message.
        owner.removeDialog(2);
    }

    /**
     * Shows what a stream told about itself, or only the track's title and location when it told
     * nothing, ending as the TrackInfoCallbacks do.
     */
    static void onAudioInfoLoaded(Audioplayer owner, AudioItem item, AudioInfo info) {
        owner.removeDialog(3);
        prepareTrackInfo(owner);
        if (info != null) {
            // The fields are set before applyTrackInfo, which reads them through getTrackInfo.
            owner.setTrackInfo(item.title, info.name, info.genre, info.bitrate, info.contentType, item.location);
        } else {
            owner.setTrackInfo(item.title, "", "", "", "", item.location);
        }
        applyTrackInfo(owner);
        refreshTrackInfo(owner);
        owner.showDialog(2);
    }
}
