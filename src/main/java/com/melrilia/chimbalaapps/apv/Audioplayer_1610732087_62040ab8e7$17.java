package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732087_62040ab8e7$17 implements TrackInfoCallback {
    final Audioplayer_1610732087_62040ab8e7 owner;
    final AudioItem item;

    Audioplayer_1610732087_62040ab8e7$17(Audioplayer_1610732087_62040ab8e7 o, AudioItem i) {
        owner = o;
        item = i;
    }

    /////////////////////////////////////////////////////////////////////////
    // TrackInfoCallback public interface
    /////////////////////////////////////////////////////////////////////////

    @Override public final void onTrackInfo(TrackInfo t) {
        // Dialog 3 is taken down before the detail dialog 2 is shown.
        owner.removeDialog(3);
        owner.updateDetailFields();
        owner.detailTitle = item.title;
        if (t != null) {
            owner.detailArtist = t.artist;
            owner.detailAlbum = t.album;
            owner.detailGenre = t.genre;
        }
        else {
            // With no track info, artist, genre and album are cleared rather than left at their
            // earlier values.
            owner.detailArtist = owner.detailGenre = owner.detailAlbum = "";
        }
        owner.detailComment = "";
        owner.detailLocation = item.description;
        owner.enableDetailControls();
        // Set before updateDetailControls so the controls see the details as ready.
        owner.detailsReady = true;
        owner.updateDetailControls();
        owner.showDialog(2);
    }
}
