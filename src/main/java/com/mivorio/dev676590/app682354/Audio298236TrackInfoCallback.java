/*
 * Takes the looked-up TrackInfo for an AudioItem, clears Audio298236's pending lookup, copies the
 * result into its track-info fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio298236TrackInfoCallback implements TrackInfoCallback
{
    Audio298236TrackInfoCallback(Audio298236 audio298236, AudioItem audioitem)
    {
        outer = audio298236;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // Without a result, artist, album and year are blank; the title and description come from
        // the AudioItem either way.
        if (trackinfo != null)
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
        // Shoutcast text is blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio298236 outer;
    final AudioItem item;
}
