/*
 * Shows track info built only from the item: closes the progress dialog, fills the activity's
 * track-info fields with the item's title and description, blanks artist, album, year and the
 * shoutcast field, sets showingTrackInfo and opens the track-info dialog.
 */
package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732176_f6144ef979_ShowTrackInfoRunnable implements Runnable {

    final Audio600830 activity;	
	private final AudioItem item;

	Audioplayer_1610732176_f6144ef979_ShowTrackInfoRunnable(Audio600830 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}

}
