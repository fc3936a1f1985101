/*
 * Receives the result of a track-info lookup and clears the owner's pending-lookup references. It
 * merges any returned title, artist, album and year over the item's own data, then shows dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio283926TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio283926 owner;

    Audio283926TrackInfoCallback(Audio283926 audio283926, AudioItem audioitem) {
        owner = audio283926;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The lookup is over: dialog 3 is removed and the refresh spinner hidden before dialog 2
        // is shown.
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.removeDialog(3);
        owner.hideRefreshItem();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
        	// A null or empty looked-up title keeps the item's title set just above; for example,
        	// a title of "" leaves item.title in place.
        	if (trackinfo.title != null && trackinfo.title.length() > 0) {
        		owner.trackInfoTitle = trackinfo.title;
        	}
        	// Artist, album and year are copied without the null-or-empty check the title gets.
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not a result came back.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
