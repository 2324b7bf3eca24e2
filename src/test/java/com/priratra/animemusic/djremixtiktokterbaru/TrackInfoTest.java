/*
 * Checks the track info that a long press on a list row shows, for five of the screens. Before
 * each test a local HTTP server on a free port answers every path with an empty 200 reply and icy
 * headers, typed text/html for /page and audio/mpeg otherwise, and holds /slow until slowAnswer is
 * released. A five-track playlist is saved under the screen's filename, and the screen is started
 * to list it. A long press brings up a progress dialog; infoDialogText waits for the non-progress
 * dialog that follows and returns its text.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1595352015_7a1200caba.class}, {Audioplayer_1595513969_037662b41f.class},
                {Audioplayer_1595514218_4205fe72ad.class}, {Audioplayer_1595514485_0effbc6f53.class},
                {Audioplayer_1595515500_d890a4adfb.class}});
    }

    /**
     * List positions, in the order tracks are added in startScreen.
     */
    private static final int FILE = 0, STREAM = 1, NOT_AUDIO = 2, UNREADABLE = 3, SLOW = 4;

    private final Class<? extends Audioplayer> screenClass;
    private HttpServer server;
    /**
     * Counts every request, so a test can show that a stream was fetched only once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the /slow answer until a test or stopServer counts it down.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private String base;
    private Audioplayer screen;

    public TrackInfoTest(Class<? extends Audioplayer> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void startScreen() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // Waits at most 5 s, so a test that never counts down still ends.
                    slowAnswer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean audio = !exchange.getRequestURI().getPath().equals("/page");
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html");
            exchange.getResponseHeaders().add("icy-name", "Night Radio");
            exchange.getResponseHeaders().add("icy-genre", "Dance");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist playlist = new Playlist(screenClass.getSimpleName(), "Info");
        playlist.tracks.add(new AudioItem("Song", "/music/song.mp3", "", "file"));
        playlist.tracks.add(new AudioItem("Radio", base + "/stream", "", AudioItem.TYPE_STREAM));
        playlist.tracks.add(new AudioItem("Page", base + "/page", "", AudioItem.TYPE_STREAM));
        playlist.tracks.add(new AudioItem("Broken", "/music/broken.mp3", "", "file"));
        playlist.tracks.add(new AudioItem("Slow", base + "/slow", "", AudioItem.TYPE_STREAM));
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
        // The shadowed retriever throws for this path, which makes the file unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        // Built but not created, only to read the filename, so the playlist is saved before the
        // real screen starts and lists it.
        Audioplayer owner = Robolectric.buildActivity(screenClass).get();
        new Playlist.PlaylistStore(playlist).save(RuntimeEnvironment.getApplication(), owner.getPlaylistFilename());
        screen = Robolectric.buildActivity(screenClass).setup().get();
        StartScreen.runStartedServices();
    }

    @After
    public void stopServer() {
        // Frees a handler still held on /slow, so stop(0) does not wait on it.
        slowAnswer.countDown();
        server.stop(0);
    }

    private ProgressDialog longPress(int position) {
        ListView list = StartScreen.listOf(screen);
        // Calls the listener directly, with no row view and the position as id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for dialog 2 and returns its text. */
    private String infoDialogText() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s in all. Each round idles the main looper, so a
        // result posted by a background fetch can open its dialog.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (!(latest instanceof ProgressDialog) && latest.isShowing()) {
                return shadowOf(latest).getMessage().toString();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void fileTrackShowsItsMetadata() throws Exception {
        assertTrue(longPress(FILE).isShowing());
        String text = infoDialogText();
        // The text starts with the title, holds the artist and album lines in that order, and ends
        // with the location.
        assertTrue(text, text.startsWith("Song\n") && text.contains("Artist A\nAlbum B\n") && text.endsWith("\n/music/song.mp3"));
        // Once the info shows, the progress dialog, id 3, is gone.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void streamTrackShowsWhatItsHeadersTell() throws Exception {
        longPress(STREAM);
        String text = infoDialogText();
        assertTrue(text, text.contains("Night Radio") && text.contains("Dance") && text.contains("audio/mpeg"));
    }

    @Test
    public void streamThatIsNotAudioShowsTitleAndLocationAndIsNotAskedAgain() throws Exception {
        longPress(NOT_AUDIO);
        assertEquals("Page\n" + base + "/page", infoDialogText());
        // Removing dialog 2 makes the second press build the info dialog again.
        screen.removeDialog(2);
        longPress(NOT_AUDIO);
        assertEquals("Page\n" + base + "/page", infoDialogText());
        // One request across both presses shows that the second answer came without asking the
        // server.
        assertEquals(1, requests.get());
    }

    @Test
    public void unreadableFileShowsTitleAndLocation() throws Exception {
        longPress(UNREADABLE);
        assertEquals("Broken\n/music/broken.mp3", infoDialogText());
    }

    @Test
    public void dialog3WithNoSelectedTrackClosesAndTellsTheUser() {
        // Shown without a long press, so no track is selected.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingDialog3EndsTheFetch() throws Exception {
        // Cancels while /slow is still held.
        longPress(SLOW).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the server and gives the fetch 300 ms to finish.
        slowAnswer.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is still the latest, so no info dialog opened after the cancel.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
