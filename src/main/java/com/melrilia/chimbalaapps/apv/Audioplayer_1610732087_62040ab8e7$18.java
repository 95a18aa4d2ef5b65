package com.melrilia.chimbalaapps.apv;

final class Audioplayer_1610732087_62040ab8e7$18 implements Runnable {
    final Audioplayer_1610732087_62040ab8e7 owner;
    final AudioItem item;

    Audioplayer_1610732087_62040ab8e7$18(Audioplayer_1610732087_62040ab8e7 o, AudioItem i) {
        owner = o;
        item = i;
    }

    /////////////////////////////////////////////////////////////////////////
    // Runnable public interface
    /////////////////////////////////////////////////////////////////////////

    @Override public final void run() {
        // Same as the track info callback with no info, except updateDetailControls runs before
        // detailsReady is set.
        owner.removeDialog(3);
        owner.updateDetailFields();
        owner.updateDetailControls();
        owner.detailTitle = item.title;
        owner.detailArtist = owner.detailGenre = owner.detailAlbum = "";
        owner.detailComment = "";
        owner.detailLocation = item.description;
        owner.enableDetailControls();
        owner.detailsReady = true;
        owner.showDialog(2);
    }
}
