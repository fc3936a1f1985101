/*
 * Takes fetched tag data for an item, fills the owner's track info fields and then shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from trackinfo when
 * it is non-null and are empty strings otherwise, and the shoutcast field is always cleared. The
 * pending task and item are cleared and dialog 3 removed before anything is filled in.
 */
package com.mivorio.dev676590.app682354;

final class Audio283915TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio283915 outer;
    final AudioItem item;

    Audio283915TrackInfoCallback(Audio283915 audio283915, AudioItem audioitem)
    {
        outer = audio283915;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.removeDialog(3);
        outer.hideRefreshItem();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
