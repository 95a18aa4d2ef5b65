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
		audio.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, unlike
		// TrackInfoDisplayCallback; only title and description come from the item.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
   		audio.trackInfoArtist = "";
   		audio.trackInfoAlbum = "";
   		audio.trackInfoYear = "";
   		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
	    audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
