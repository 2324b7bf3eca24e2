package com.priratra.animemusic.djremixtiktokterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, not part of the test suite: runs one audio screen under Robolectric, the
 * app's host here, plays the system's part for the services that it starts and prints what it
 * lists. Run it with {@code mvn -B -q test -Dtest=StartScreen -Dscreen=Audioplayer_1595515500_d890a4adfb}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    /**
     * Runs the intent services that the app has started, as the system would, and delivers the
     * broadcasts they send, until no more are started.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        // Idling first runs what setup posted, which may start the first services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Peek, not take: the loop ends at the first service that is not an IntentService and
        // leaves it queued, so a test can still take it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(service)) {
                return;
            }
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            // This delivers the broadcasts just sent, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ListView listOf(Activity screen) {
        // The screen's content view must have a ListView as its first child.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws ClassNotFoundException {
        String name = getClass().getPackage().getName() + "."
                + System.getProperty("screen", "Audioplayer_1595515500_d890a4adfb");
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(name)).setup().get();
        runStartedServices();
        System.out.println(screen.getTitle());
        ListAdapter tracks = listOf(screen).getAdapter();
        // A screen with no adapter prints only its title.
        for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
        }
    }
}
