/*
 * Fills Audio298236's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio298236NoTrackInfoRunnable
    implements Runnable
{
    Audio298236NoTrackInfoRunnable(Audio298236 audio298236, AudioItem audioitem)
    {
        outer = audio298236;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // The lookup task and its item are cleared before the dialogs change.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll resets to 0, so a new showing starts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio298236 outer;
    final AudioItem item;
}
