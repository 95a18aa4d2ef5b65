/*
 * Removes the track-info progress dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	
	final Audio600830 audio;

	UnableToGetTrackInfoTask(Audio600830 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
