package com.melrilia.chimbalaapps.apv;

/**
 * Shows the track info dialog with only the item title and URI, and blank tag fields.
 */
final class Audioplayer_1621235012_cd2f07a93e_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1621235012_cd2f07a93e outer;
    final AudioItem item;

    Audioplayer_1621235012_cd2f07a93e_ShowTrackInfoRunnable(Audioplayer_1621235012_cd2f07a93e audioplayer_1621235012_cd2f07a93e, AudioItem audioitem) {
        outer = audioplayer_1621235012_cd2f07a93e;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.removeNotification();
        outer.resetTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUri = item.uri;
        outer.updateResultView();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
