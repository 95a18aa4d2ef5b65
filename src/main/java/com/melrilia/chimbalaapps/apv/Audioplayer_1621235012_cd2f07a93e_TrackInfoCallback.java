package com.melrilia.chimbalaapps.apv;

/**
 * Shows the track info dialog for one item, using the fetched tag data when present.
 */
final class Audioplayer_1621235012_cd2f07a93e_TrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1621235012_cd2f07a93e outer;
    final AudioItem item;

    Audioplayer_1621235012_cd2f07a93e_TrackInfoCallback(Audioplayer_1621235012_cd2f07a93e audioplayer_1621235012_cd2f07a93e, AudioItem audioitem) {
        outer = audioplayer_1621235012_cd2f07a93e;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.removeNotification();
        outer.trackTitle = item.title;
        // A null trackinfo still opens the dialog, with title and URI only.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUri = item.uri;
        outer.updateResultView();
        outer.trackInfoShown = true;
        outer.resetTrackInfoDialog();
        // Fields are set before showDialog so the dialog shows the new values.
        outer.showDialog(2);
    }
}
