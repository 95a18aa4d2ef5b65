/*
 * Callback that ends a track-info lookup. It closes the progress dialog, copies the item's title
 * and description plus the lookup's artist, album and year, then sets showingTrackInfo and shows
 * the track-info dialog.
 */
package com.melrilia.chimbalaapps.apv;

final class Audio600830_TrackInfoCallback
  implements TrackInfoCallback
{
	final AudioItem item;
	final Audio600830 audio;
	Audio600830_TrackInfoCallback(Audio600830 audio, AudioItem item)
	{
	  this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
	  audio.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
	  this.audio.trackInfoTitle = item.title;
	  if (info != null) {
	    this.audio.trackInfoArtist = info.artist;
	    this.audio.trackInfoAlbum = info.album;
	    this.audio.trackInfoYear = info.year;
	  } else {
	    this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
	  }
	  this.audio.trackInfoShoutcast = "";
	  this.audio.trackInfoDescription = item.description;
	  
	  
	  this.audio.showingTrackInfo = true;
	  
	  
	  audio.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}
}
