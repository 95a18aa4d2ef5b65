/*
 * Removes the dialog that says track info is being fetched, then shows a long toast reporting that
 * track info could not be loaded.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class AudioplayerActivity_ErrorRunnable implements Runnable {
    final Audio600830 outer;

    AudioplayerActivity_ErrorRunnable(final Audio600830 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
