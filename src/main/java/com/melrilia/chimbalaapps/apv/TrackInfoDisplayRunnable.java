/*
 * Makes the same field updates as TrackInfoDisplayCallback does with a null TrackInfo, but as a
 * Runnable: dialog 3 is removed first, the remaining fields are cleared, showingTrackInfo is set,
 * and dialog 2 is shown last.
 */
package com.melrilia.chimbalaapps.apv;

final class TrackInfoDisplayRunnable implements Runnable
{
	final Audio600827 audio;

	final AudioItem item;

	TrackInfoDisplayRunnable(Audio600827 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Only title and description come from the item.
		audio.trackInfoTitle = item.title;
   		audio.trackInfoArtist = "";
   		audio.trackInfoAlbum = "";
   		audio.trackInfoYear = "";
   		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
	    audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
