package com.melrilia.chimbalaapps.apv;

import android.content.Context;

/** The app's name and theme. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The app's label. */
    public static String getAppName(Context context, int themeId) {
        // The label is the application's own, whatever themeId is passed.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The app's theme. */
    public static int getThemeId(Context context) {
        // 0 when the manifest sets no application theme.
        return context.getApplicationInfo().theme;
    }
}
