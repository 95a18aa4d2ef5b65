/*
 * Receives looked-up track info for one AudioItem and opens the track-info dialog with it: the
 * progress dialog is closed, title and description come from the item, and artist, album and year
 * come from the TrackInfo. The shoutcast field is cleared in every case.
 */
package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732176_f6144ef979_TrackInfoCallback implements TrackInfoCallback {

    final Audio600830 activity;	
	private final AudioItem item;

	Audioplayer_1610732176_f6144ef979_TrackInfoCallback(Audio600830 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(Audio600830.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year rather than an
		// error.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The flag is set before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio600830.DIALOG_TRACK_INFO);
	}

}
