/*
 * Receives a track info lookup result and shows it. The lookup state is cleared and the progress
 * dialog (id 3) removed, then the info dialog (id 2) opens. The title comes from the track when it
 * has a non-empty one, else from the item. Artist, album and year come from the track, or are
 * blank when it is null. Stream info is always blank.
 */
package com.mivorio.dev676590.app682354;

final class Audio283927TrackInfoCallback implements TrackInfoCallback
{
  final Audio283927 activity;
  final AudioItem item;

  Audio283927TrackInfoCallback( final Audio283927 activity, final AudioItem item )
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track)
  {
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    activity.removeDialog(3);
    activity.cancelTrackInfoLookup();
    activity.trackInfoTitle = item.title;
    if (track != null)
    {
      if (track.title != null && track.title.length() > 0)
      {
        activity.trackInfoTitle = track.title;
      }
      activity.trackInfoArtist = track.artist;
      activity.trackInfoAlbum = track.album;
      activity.trackInfoYear = track.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
