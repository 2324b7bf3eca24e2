/*
 * Starts each of six Audioplayer screens under Robolectric and checks its track list. On a first
 * start the list shows the titles from the string arrays, and a playlist file is written. On a
 * later start it shows a playlist saved beforehand under the screen's filename. Tapping a row
 * starts AudioService at that track with the screen's playlist.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1595351734_8974822ce6.class}, {Audioplayer_1595352015_7a1200caba.class},
                {Audioplayer_1595513969_037662b41f.class}, {Audioplayer_1595514218_4205fe72ad.class},
                {Audioplayer_1595514485_0effbc6f53.class}, {Audioplayer_1595515500_d890a4adfb.class}});
    }

    private final Class<? extends Audioplayer> screenClass;

    public ScreensTest(Class<? extends Audioplayer> screenClass) {
        this.screenClass = screenClass;
    }

    private Audioplayer start() throws Exception {
        // setup creates, starts and resumes the screen. runStartedServices then runs the intent
        // services it started and delivers their broadcasts, so the list is filled before a test
        // reads it.
        Audioplayer screen = Robolectric.buildActivity(screenClass).setup().get();
        StartScreen.runStartedServices();
        return screen;
    }

    @Before
    public void forgetPlaylists() {
        // Clears the manager playlist before a screen is started; this activity is only built,
        // never created.
        Robolectric.buildActivity(screenClass).get().setManagerPlaylist(null);
    }

    @Test
    public void firstStartExpandsSavesAndListsTheArrays() throws Exception {
        Audioplayer screen = start();
        ListView list = StartScreen.listOf(screen);
        String[] titles = screen.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, list.getCount());
        // Row 3 shows the fourth title, so rows follow the array order; the array needs at least
        // four entries.
        assertEquals(titles[3], list.getItemAtPosition(3));
        assertTrue(screen.getFileStreamPath(screen.getPlaylistFilename()).exists());
    }

    @Test
    public void laterStartListsTheSavedPlaylist() throws Exception {
        Playlist saved = new Playlist(screenClass.getSimpleName(), "Saved");
        saved.tracks.add(new AudioItem("Saved track", "/music/saved.mp3", "", "file"));
        Audioplayer owner = Robolectric.buildActivity(screenClass).get();
        // Saved before start under the filename the screen reports, so the start finds and lists
        // this file.
        new Playlist.PlaylistStore(saved).save(RuntimeEnvironment.getApplication(), owner.getPlaylistFilename());
        ListView list = StartScreen.listOf(start());
        assertEquals(1, list.getCount());
        assertEquals("Saved track", list.getItemAtPosition(0));
    }

    @Test
    public void tappingATrackPlaysItThroughAudioService() throws Exception {
        Audioplayer screen = start();
        ListView list = StartScreen.listOf(screen);
        // Clicks position 2 with id 2 and no row view.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing track extra fail.
        assertEquals(2, started.getIntExtra(AudioService.EXTRA_TRACK, -1));
        assertSame(screen.getManagerPlaylist(), AudioService.getPlaylist());
    }
}
