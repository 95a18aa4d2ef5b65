/*
 * Closes the owner's getting-track-info dialog and shows a long toast saying that track info could
 * not be got; the owner also serves as the toast's Context.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class Audioplayer_1610732087_62040ab8e7_ErrorRunnable implements Runnable {
    final Audio600830 owner;

    Audioplayer_1610732087_62040ab8e7_ErrorRunnable(Audio600830 owner) {
        this.owner = owner;
    }

    /////////////////////////////////////////////////////////////////////////
    // Runnable public interface
    /////////////////////////////////////////////////////////////////////////

    @Override public final void run() {
        owner.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        Toast
            .makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
