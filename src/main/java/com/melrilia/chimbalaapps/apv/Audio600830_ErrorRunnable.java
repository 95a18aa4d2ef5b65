/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class Audio600830_ErrorRunnable
  implements Runnable
{
	final Audio600830 audio;
	Audio600830_ErrorRunnable(Audio600830 audio)
	{
	  this.audio = audio;
	}
	
	@Override
	public final void run() {
	  audio.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
	  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
