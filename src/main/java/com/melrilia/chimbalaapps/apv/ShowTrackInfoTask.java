package com.melrilia.chimbalaapps.apv;

/**
 * Shows the track-info dialog using only the item's title and description, leaving every other
 * field empty.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio600826 audio;
	final AudioItem item;
		
	ShowTrackInfoTask(Audio600826 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio600826.resetTrackInfo(audio);
		// Refreshes before the fields are filled, so the refresh shows the cleared state.
		Audio600826.refreshTrackInfo(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";					
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio600826.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
 }
