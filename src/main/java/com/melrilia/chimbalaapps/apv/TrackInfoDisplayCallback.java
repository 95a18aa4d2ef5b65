/*
 * Fills Audio600827's track-info fields for one item, then shows dialog 2 after removing dialog 3.
 * Title and description always come from the item; artist, album and year come from the TrackInfo,
 * or are empty strings when it is null, and the Shoutcast field is always cleared.
 */
package com.melrilia.chimbalaapps.apv;

final class TrackInfoDisplayCallback implements TrackInfoCallback
{
	final Audio600827 audio;

	final AudioItem item;

	TrackInfoDisplayCallback(Audio600827 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
	   	if (trackinfo != null)
   		{
   			audio.trackInfoArtist = trackinfo.artist;
   			audio.trackInfoAlbum = trackinfo.album;
   			audio.trackInfoYear = trackinfo.year;
   		}
	   	else
   		{
   			audio.trackInfoArtist = "";
   			audio.trackInfoAlbum = "";
   			audio.trackInfoYear = "";
   		}
	   	audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
	   	audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
