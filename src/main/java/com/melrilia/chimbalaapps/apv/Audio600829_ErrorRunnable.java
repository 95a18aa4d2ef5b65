/*
 * Runnable that closes the owner's getting-track-info dialog, then shows a long toast saying track
 * info could not be obtained.
 */
package com.melrilia.chimbalaapps.apv;

import android.widget.Toast;

final class Audio600829_ErrorRunnable implements Runnable
{
    final Audio600830 owner;
	Audio600829_ErrorRunnable(Audio600830 owner)
	{
		this.owner = owner;
		
	}
	
	@Override
	public final void run()
	{
        owner.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
