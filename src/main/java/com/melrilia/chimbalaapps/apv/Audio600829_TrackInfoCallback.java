/*
 * Takes looked-up track info for one item, closes the progress dialog, copies the fields into the
 * owner and opens the track info dialog.
 */
package com.melrilia.chimbalaapps.apv;

final class Audio600829_TrackInfoCallback implements TrackInfoCallback
{
    final Audio600830 owner;
	final AudioItem item;
	
	Audio600829_TrackInfoCallback(Audio600830 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared; description comes from the item, not trackInfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}
}
