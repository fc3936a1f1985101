package com.mivorio.dev676590.app682354;

final class Audio283927TrackInfoCallback implements TrackInfoCallback
{
  final Audio283927 audio283927ArriveActivity;
  final AudioItem item;

  Audio283927TrackInfoCallback( final Audio283927 audio283927ArriveActivity, final AudioItem paramAudioItem )
  {
    this.audio283927ArriveActivity = audio283927ArriveActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo track)
  {
    audio283927ArriveActivity.trackInfoTask = null;
    audio283927ArriveActivity.trackInfoItem = null;
    // Dialog 3 is removed and the lookup stopped before dialog 2 is filled in and shown.
    audio283927ArriveActivity.removeDialog(3);
    audio283927ArriveActivity.cancelTrackInfoLookup();
    audio283927ArriveActivity.trackInfoTitle = item.title;
    if (track != null)
    {
      if (track.title != null && track.title.length() > 0)
      {
        audio283927ArriveActivity.trackInfoTitle = track.title;
      }
      audio283927ArriveActivity.trackInfoArtist = track.artist;
      audio283927ArriveActivity.trackInfoAlbum = track.album;
      audio283927ArriveActivity.trackInfoYear = track.year;
    }
    else
    {
      // With no track, the fields are blanked so the previous track's values are not shown.
      audio283927ArriveActivity.trackInfoArtist = "";
      audio283927ArriveActivity.trackInfoAlbum = "";
      audio283927ArriveActivity.trackInfoYear = "";
    }
    audio283927ArriveActivity.trackInfoShoutcast = "";
    audio283927ArriveActivity.trackInfoDescription = item.description;
    audio283927ArriveActivity.trackInfoScrollY = 0;
    audio283927ArriveActivity.showingTrackInfo = true;
    audio283927ArriveActivity.showDialog(2);
  }
}
