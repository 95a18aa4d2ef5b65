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
        owner.removeDialog(3);
        
        // Only the item's own title and description are shown; every other field is left empty.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
