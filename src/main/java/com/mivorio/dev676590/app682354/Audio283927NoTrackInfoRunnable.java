/*
 * Posted when track info cannot be read: it clears the running lookup, closes the progress dialog
 * (id 3) and opens the info dialog (id 2) with only the item's title and description. Artist,
 * album, year and stream fields are blanked and the scroll position is reset.
 */
package com.mivorio.dev676590.app682354;

final class Audio283927NoTrackInfoRunnable implements Runnable
{
  final Audio283927 activity;
  final AudioItem item;

  Audio283927NoTrackInfoRunnable( final Audio283927 activity, final AudioItem item )
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    activity.removeDialog(3);
    activity.cancelTrackInfoLookup();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
