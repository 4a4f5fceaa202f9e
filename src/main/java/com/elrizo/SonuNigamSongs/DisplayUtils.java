/*
 * Two stateless helpers that read the screen's size class and its width from a Context's
 * resources.
 */
package com.elrizo.SonuNigamSongs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True for screens of the large and xlarge size classes.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, and the size constants rise from small to xlarge, so
        // >= LARGE matches both large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in density-independent pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080 pixels at density 3.0 give 360; the cast drops any fraction.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
