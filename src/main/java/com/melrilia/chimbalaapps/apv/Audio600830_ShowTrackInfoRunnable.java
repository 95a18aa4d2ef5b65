/*
 * Runnable that closes the progress dialog and opens the track-info dialog using only the item's
 * title and description. It blanks the artist, album, year and shoutcast fields so values from an
 * earlier track do not show.
 */
package com.melrilia.chimbalaapps.apv;

final class Audio600830_ShowTrackInfoRunnable
  implements Runnable
{
	final AudioItem item;
	final Audio600830 audio;
	Audio600830_ShowTrackInfoRunnable(Audio600830 audio, AudioItem item)
	{
	  this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
	  audio.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
	  this.audio.trackInfoTitle = item.title;
	  this.audio.trackInfoArtist = "";
	  this.audio.trackInfoAlbum = "";
	  this.audio.trackInfoYear = "";
	  this.audio.trackInfoShoutcast = "";
	  this.audio.trackInfoDescription = item.description;
	  this.audio.showingTrackInfo = true;
	  audio.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}
}
