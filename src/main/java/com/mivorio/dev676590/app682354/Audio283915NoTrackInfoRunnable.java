/*
 * Runs when an item has no tag data. It clears the owner's pending task and item, removes dialog 3
 * and hides the refresh item. It then fills the title and description from the item, leaves the
 * other fields empty, resets the scroll to the top and shows dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio283915NoTrackInfoRunnable
    implements Runnable
{

    final Audio283915 outer;
    final AudioItem item;

    Audio283915NoTrackInfoRunnable(Audio283915 audio283915, AudioItem audioitem)
    {
        outer = audio283915;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.removeDialog(3);
        outer.hideRefreshItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
