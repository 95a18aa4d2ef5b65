package com.melrilia.chimbalaapps.apv;

import android.content.Context;

/**
 * Screen facts for the grid controls.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether grids adapt their column count to their width (setting R.bool.adaptive_columns). */
    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        // Width in the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
