package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732176_f6144ef979_ShowTrackInfoRunnable implements Runnable {

    final Audio600830 activity;	
	private final AudioItem val$item;

	Audioplayer_1610732176_f6144ef979_ShowTrackInfoRunnable(Audio600830 audioplayer1, AudioItem audioitem) {
		activity = audioplayer1;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback for when no track info is available: shows dialog 2 with only the item's title
		// and description, all other fields cleared.
		activity.removeDialog(3);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
