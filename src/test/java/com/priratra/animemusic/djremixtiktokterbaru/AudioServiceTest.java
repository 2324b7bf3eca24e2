/*
 * Each test queues a start intent through AudioService's static play and builds the service from
 * that intent. It then moves the main looper's clock to reach the end of a track or a scheduled
 * error. Stopping is read from the shadow's isStoppedBySelf. The playlist helper makes tracks
 * whose title and location are the same path.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.addException;
import static org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.IOException;
import java.time.Duration;

/**
 * Only the locations given media info can be played: any other makes MediaPlayer throw, and the
 * service stops at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsTheChosenTrackToItsEnd() {
        // Duration 1000 ms and no preparation delay. Index 1 below chooses b.mp3, so a.mp3 needs
        // no media info.
        addMediaInfo(toDataSource("/music/b.mp3"), new MediaInfo(1000, 0));
        AudioService.play(app, playlist("mix", "/music/a.mp3", "/music/b.mp3"), 1);
        AudioService service = start();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // At 999 ms the track is still playing; 2 ms more passes its 1000 ms end.
        advance(999);
        assertFalse(shadowOf(service).isStoppedBySelf());
        advance(2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsOnAnError() {
        MediaInfo failing = new MediaInfo(1000, 0);
        // The error fires 500 ms in, so 501 ms of clock is enough to reach it.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        addMediaInfo(toDataSource("/music/failing.mp3"), failing);
        AudioService.play(app, playlist("mix", "/music/failing.mp3"), 0);
        AudioService service = start();
        assertFalse(shadowOf(service).isStoppedBySelf());
        advance(501);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Here setDataSource itself throws, and the service has stopped by the time start()
        // returns.
        addException(toDataSource("/music/unreadable.mp3"), new IOException("unreadable"));
        AudioService.play(app, playlist("mix", "/music/unreadable.mp3"), 0);
        assertTrue(shadowOf(start()).isStoppedBySelf());
    }

    @Test
    public void aLoadedOrExpandedPlaylistWithTheSameIdIsPlayedFrom() {
        addMediaInfo(toDataSource("/music/new.mp3"), new MediaInfo(1000, 0));
        AudioService.play(app, playlist("mix", "/music/old.mp3"), 0);
        Playlist loaded = playlist("mix", "/music/new.mp3");
        // Only a playlist with the current id "mix" replaces the one given to play, and "other" is
        // ignored. new.mp3, from the replacing list, is the one that plays.
        AudioService.onPlaylistLoaded(loaded);
        AudioService.onPlaylistLoaded(playlist("other", "/music/other.mp3"));
        assertSame(loaded, AudioService.getPlaylist());
        assertFalse(shadowOf(start()).isStoppedBySelf());

        Playlist expanded = playlist("mix");
        // An expanded playlist replaces it in the same way, even with no tracks.
        AudioService.onPlaylistExpanded(expanded);
        assertSame(expanded, AudioService.getPlaylist());
    }

    private static Playlist playlist(String id, String... locations) {
        Playlist p = new Playlist(id, id);
        for (String location : locations) {
            p.tracks.add(new AudioItem(location, location, null, "file"));
        }
        return p;
    }

    /** Runs the service as the system would for the intent play() started it with. */
    private AudioService start() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Idling after startCommand runs what the service posted to the main looper before the
        // test checks it.
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
