package com.melrilia.chimbalaapps.apv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours of the screens' themes. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** The resource that a theme attribute names, 0 when the theme doesn't set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolve false, data is the raw reference, that is, the resource id, not the value
        // it points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The colour of a theme attribute, 0 when the theme doesn't set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolve true, references are followed, so a colour given as a resource still yields
        // the colour itself.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The primary colour of a theme. */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** Black or white, whichever reads better on the background. */
    public static int getContrastColor(int background) {
        // The weights sum to 1, so luminance runs from 0 to 1; for example, pure red gives 0.299,
        // so white is chosen.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Half the background and half the foreground: the colour of a control that is off. */
    public static int blendColors(int background, int foreground) {
        // Integer halves round down: for example, 255 and 0 give 127 in each channel.
        return Color.argb((Color.alpha(background) + Color.alpha(foreground)) / 2,
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
