/*
 * Closes the getting-track-info progress dialog and shows a long toast that track info could not
 * be obtained.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class Audioplayer_1621235012_cd2f07a93e_ErrorRunnable implements Runnable {
    final Audio600830 outer;

    Audioplayer_1621235012_cd2f07a93e_ErrorRunnable(Audio600830 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        // The activity itself serves as the toast's context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
