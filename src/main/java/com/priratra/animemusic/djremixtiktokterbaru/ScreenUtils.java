/*
 * Both helpers read the context's resources at call time, so after a rotation or other
 * configuration change they return the new orientation and width in pixels.
 */
package com.priratra.animemusic.djremixtiktokterbaru;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the context's current configuration.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
