package com.melrilia.chimbalaapps.apv;

final class Audio600829$18 implements Runnable
{
    final Audio600829 owner;
	final AudioItem item;
	
	Audio600829$18(Audio600829 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
		
	}
	
	@Override
	public final void run()
	{
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The view is refreshed once here after the reset, before the new fields are set;
        // populateTrackInfo then fills it from them.
        owner.refreshTrackInfoView();
        
        // Only the item's own title and description are shown; every other field is left empty.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
