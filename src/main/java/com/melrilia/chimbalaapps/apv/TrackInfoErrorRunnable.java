/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, passing audio
 * as the toast's Context.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio600827 audio;

	TrackInfoErrorRunnable(Audio600827 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
