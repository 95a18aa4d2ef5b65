package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be read.
 */
final class Audioplayer_1621235012_cd2f07a93e_ErrorRunnable implements Runnable {
    final Audio600830 outer;

    Audioplayer_1621235012_cd2f07a93e_ErrorRunnable(Audio600830 audioplayer_1621235012_cd2f07a93e) {
        outer = audioplayer_1621235012_cd2f07a93e;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
