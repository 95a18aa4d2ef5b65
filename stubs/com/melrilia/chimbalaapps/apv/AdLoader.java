/*
 * Stand-in for the app's ad loader: an ad service is not rebuilt here. It loads no ad; the ad
 * container stays empty and hidden, and the screens run as they would without ads.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    public static void reset() {
    }
}
