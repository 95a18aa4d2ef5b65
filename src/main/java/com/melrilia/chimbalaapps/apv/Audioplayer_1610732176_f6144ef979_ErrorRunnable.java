/*
 * Closes the getting-track-info dialog and shows a long toast saying track info could not be got;
 * it touches UI, so it must run on the UI thread.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class Audioplayer_1610732176_f6144ef979_ErrorRunnable implements Runnable {

    final Audio600830 activity;	

	Audioplayer_1610732176_f6144ef979_ErrorRunnable(Audio600830 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
