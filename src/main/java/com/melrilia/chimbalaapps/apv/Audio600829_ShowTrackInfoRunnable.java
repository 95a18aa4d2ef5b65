/*
 * Closes the progress dialog and opens the track info dialog for one item, using only its title
 * and description.
 */
package com.melrilia.chimbalaapps.apv;

final class Audio600829_ShowTrackInfoRunnable implements Runnable
{
    final Audio600830 owner;
	final AudioItem item;
	
	Audio600829_ShowTrackInfoRunnable(Audio600830 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
		
	}
	
	@Override
	public final void run()
	{
        owner.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are reset to empty strings so values left from an
        // earlier item are not kept.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}
}
