/*
 * Each test builds a RecyclerView in a fresh activity and gives it a ColumnGridLayoutManager that
 * starts at 3 spans. It lays the view out at a chosen width and reads back the span count.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The default screen is 320 px wide in portrait, so 3 spans give columns of 106 px; a 640 px wide
 * view matches that best with 6 spans.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private ColumnGridLayoutManager attach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        view.layout(0, 0, width, 100);
        root.addView(view);
        return manager;
    }

    @Test
    public void portraitPicksTheSpanCountClosestToTheScreenColumnWidth() {
        assertEquals(6, attach(640).getSpanCount());
    }

    @Test
    public void landscapeKeepsTheSpanCount() {
        // Robolectric qualifiers switch the configuration to landscape for this test.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(3, attach(640).getSpanCount());
    }

    @Test
    public void zeroWidthWaitsForALayoutPass() {
        ColumnGridLayoutManager manager = attach(0);
        // With width 0 the count stays at its starting 3.
        assertEquals(3, manager.getSpanCount());
        RecyclerView view = manager.recyclerViewRef.get();
        view.layout(0, 0, 640, 100);
        // A global layout after the view gets its 640 px width lets the manager recompute the
        // count to 6.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, manager.getSpanCount());
    }
}
