package com.mivorio.dev676590.app682354;

final class Audio283915$17
    implements TrackInfoCallback
{

    final Audio283915 outer;
    final AudioItem item;

    Audio283915$17(Audio283915 audio283915, AudioItem audioitem)
    {
        outer = audio283915;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Runs when track info arrives: it closes dialog 3, fills the track info fields and opens
        // dialog 2.
        outer.removeDialog(3);
        Audio283915.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing the item's title and description with
        // empty artist, album and year.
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
        Audio283915.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio283915.access$5300(outer);
        outer.showDialog(2);
    }
}
