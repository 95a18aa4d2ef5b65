package com.melrilia.chimbalaapps.apv;

/**
 * Fills the track-info fields from the fetched details, using empty strings when details are null,
 * then swaps dialog 3 for dialog 2.
 */
final class DetailsCallback implements DetailsListener {

	final Audio600826 audio;
	final AudioItem item;
		
	DetailsCallback(Audio600826 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDetails(TrackDetails details) {
		audio.removeDialog(3);

		// Clears the fields first, so nothing from the previous track survives when details are
		// missing.
		Audio600826.resetTrackInfo(audio);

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
		audio.trackInfoDescription = item.description;

		Audio600826.prepareTrackInfoDialog(audio);

		audio.showingTrackInfo = true;
		Audio600826.refreshTrackInfo(audio);
		audio.showDialog(2);
	}
 }
