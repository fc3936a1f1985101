package com.mivorio.dev676590.app682354;

final class Audio298236$17 implements TrackInfoCallback
{
    Audio298236$17(Audio298236 audio298236, AudioItem audioitem)
    {
        outer = audio298236;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Replaces dialog 3 with dialog 2 once track info arrives. A null result leaves artist,
        // album and year empty. Title and description always come from the item itself.
        outer.removeDialog(3);
        Audio298236.access$5100(outer);
        outer.trackInfoTitle = item.title;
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
        // Cleared so a value from an earlier track does not show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio298236.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio298236.access$5300(outer);
        outer.showDialog(2);
    }

    final Audio298236 outer;
    final AudioItem item;
}
