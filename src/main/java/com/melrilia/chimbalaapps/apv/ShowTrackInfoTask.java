/*
 * Shows the track-info dialog from the item's title and description alone, clearing artist, album,
 * year and shoutcast after removing the progress dialog.
 */
package com.melrilia.chimbalaapps.apv;

final class ShowTrackInfoTask implements Runnable {
	final Audio600830 audio;
	final AudioItem item;
		
	ShowTrackInfoTask(Audio600830 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";					
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showingTrackInfo = true;
		audio.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}
 }
