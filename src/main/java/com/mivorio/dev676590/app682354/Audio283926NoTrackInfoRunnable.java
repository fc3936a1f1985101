/*
 * Shows the track-info dialog (2) when no looked-up data exists, filling the owner's fields from
 * the item's title and description and leaving the other fields blank.
 */
package com.mivorio.dev676590.app682354;

final class Audio283926NoTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio283926 owner;

    Audio283926NoTrackInfoRunnable(Audio283926 audio283926, AudioItem audioitem) {
        owner = audio283926;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This does the same as the no-info path of the track info callback.
        owner.removeDialog(3);
        owner.hideRefreshItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Starts the new dialog scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
