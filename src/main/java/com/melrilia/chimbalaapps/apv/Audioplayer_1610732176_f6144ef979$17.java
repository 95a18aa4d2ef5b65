package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732176_f6144ef979$17 implements TrackInfoCallback {

    final Audioplayer_1610732176_f6144ef979 activity;	
	private final AudioItem val$item;

	Audioplayer_1610732176_f6144ef979$17(Audioplayer_1610732176_f6144ef979 audioplayer1, AudioItem audioitem) {
		activity = audioplayer1;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and the pending request cancelled before dialog 2 is shown.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.songTitle = val$item.title;
		// A null track info clears artist, album and year to empty strings so no values from an
		// earlier song remain.
		if(trackinfo != null)
		{
			activity.songArtist = trackinfo.artist;
			activity.songAlbum = trackinfo.album;
			activity.songYear = trackinfo.year;
		} else
		{
			activity.songArtist = "";
			activity.songAlbum = "";
			activity.songYear = "";
		}
		activity.songComment = "";
		activity.songDescription = val$item.description;
		activity.updateSongInfo();
		// The flag is set before refreshing and showing dialog 2.
		activity.infoDialogRequested = true;
		activity.refreshInfoDialog();
		activity.showDialog(2);
	}

}
