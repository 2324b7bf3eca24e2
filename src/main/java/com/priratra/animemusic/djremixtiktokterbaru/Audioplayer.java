package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens share: each lists the playlist that its own playlist service loads,
 * or expands from the playlist arrays and saves on the first start, and plays a tapped track
 * through AudioService.
 */
public abstract class Audioplayer extends Activity {
    private static final String EXTRA_PREFIX = "com.priratra.animemusic.djremixtiktokterbaru.PlaylistManager.";

    private ListView listView;
    private Playlist playlist;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setOnItemClickListener((parent, view, position, id) ->
                AudioService.play(this, playlist, position));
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
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}
