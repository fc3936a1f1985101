package com.mivorio.dev676590.app682354;

final class Audio298236$18
    implements Runnable
{
    Audio298236$18(Audio298236 audio298236, AudioItem audioitem)
    {
        outer = audio298236;
        item = audioitem;
    }

    /**
     * Fallback that shows the same dialog with only the item's title and description. The other
     * fields are cleared so values from an earlier track do not carry over.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio298236.access$5100(outer);
        Audio298236.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio298236.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio298236 outer;
    final AudioItem item;
}
