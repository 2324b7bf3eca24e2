/*
 * Plays one track of the static playlist at a time: play stores the playlist and starts the
 * service with a track index, and each start drops any current MediaPlayer and prepares a new one.
 * The service stops itself at completion, on an error or for an index out of range.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The screens' player: plays one track of a playlist with MediaPlayer and stops itself at the
 * track's end or on an error.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String EXTRA_TRACK = "com.priratra.animemusic.djremixtiktokterbaru.AudioService.extra.TRACK";

    /**
     * The playlist that tracks are played from; the playlist managers keep it in step.
     */
    private static Playlist playlist;
    private MediaPlayer player;

    /**
     * Set before starting the service, since onStartCommand reads the playlist from here, not from
     * the intent.
     */
    static synchronized void play(Context context, Playlist p, int track) {
        playlist = p;
        context.startService(new Intent(context, AudioService.class).putExtra(EXTRA_TRACK, track));
    }

    static synchronized Playlist getPlaylist() {
        return playlist;
    }

    static void onPlaylistLoaded(Playlist p) {
        replacePlaylist(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        replacePlaylist(p);
    }

    private static synchronized void replacePlaylist(Playlist p) {
        // Only a copy with the stored playlist's id replaces it, so track indexes keep pointing
        // into the same playlist.
        if (p != null && playlist != null && p.id.equals(playlist.id)) {
            playlist = p;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Playlist p = getPlaylist();
        // A missing intent or extra gives -1; with 5 tracks, indexes 0 to 4 play and 5 stops the
        // service.
        int track = intent == null ? -1 : intent.getIntExtra(EXTRA_TRACK, -1);
        // Releasing first makes a new tap replace the playing track rather than play over it.
        release();
        if (p == null || track < 0 || track >= p.tracks.size()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(p.tracks.get(track).location);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopSelf();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
