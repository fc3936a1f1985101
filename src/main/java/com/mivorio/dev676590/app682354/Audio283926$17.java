package com.mivorio.dev676590.app682354;

final class Audio283926$17 implements TrackInfoCallback {

    final AudioItem val$item;
    final Audio283926 owner;

    Audio283926$17(Audio283926 audio283926, AudioItem audioitem) {
        owner = audio283926;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the sleep lock released before dialog 2 is shown.
        owner.removeDialog(3);
        owner.unlockSleepLock();
        owner.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else {
        	// With no track info, these fields are cleared so values from a previous item are not
        	// shown.
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        // The text view is prepared from the fields just set, before dialog 2 is shown.
        owner.prepareTrackInfoTextView();
        owner.showingTrackInfo = true;
        owner.stopProgressUpdates();
        owner.showDialog(2);
    }
}
