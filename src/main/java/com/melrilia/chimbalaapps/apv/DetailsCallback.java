/*
 * Receives track details and fills Audio600830's track-info fields, using empty artist, album and
 * year when the details are null, then replaces the progress dialog with the track-info dialog.
 */
package com.melrilia.chimbalaapps.apv;

final class DetailsCallback implements TrackInfoCallback {

	final Audio600830 audio;
	final AudioItem item;
		
	DetailsCallback(Audio600830 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo details) {
		audio.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);

		audio.trackInfoTitle = item.title;
	
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";					
		}
	
		audio.trackInfoShoutcast = "";
		// Title and description always come from the item, not from the fetched details.
		audio.trackInfoDescription = item.description;


		audio.showingTrackInfo = true;
		audio.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}
 }
