package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732176_f6144ef979$18 implements Runnable {

    final Audioplayer_1610732176_f6144ef979 activity;	
	private final AudioItem val$item;

	Audioplayer_1610732176_f6144ef979$18(Audioplayer_1610732176_f6144ef979 audioplayer1, AudioItem audioitem) {
		activity = audioplayer1;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback for when no track info is available: shows dialog 2 with only the item's title
		// and description, all other fields cleared.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.refreshInfoDialog();
		activity.songTitle = val$item.title;
		activity.songArtist = "";
		activity.songAlbum = "";
		activity.songYear = "";
		activity.songComment = "";
		activity.songDescription = val$item.description;
		activity.updateSongInfo();
		activity.infoDialogRequested = true;
		activity.showDialog(2);
	}

}
