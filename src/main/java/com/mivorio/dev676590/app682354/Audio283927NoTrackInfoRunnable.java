package com.mivorio.dev676590.app682354;

final class Audio283927NoTrackInfoRunnable implements Runnable
{
  final Audio283927 audio283927ArriveActivity;
  final AudioItem item;

  Audio283927NoTrackInfoRunnable( final Audio283927 audio283927ArriveActivity, final AudioItem paramAudioItem )
  {
    this.audio283927ArriveActivity = audio283927ArriveActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog for this item using only its title and description.
    audio283927ArriveActivity.trackInfoTask = null;
    audio283927ArriveActivity.trackInfoItem = null;
    audio283927ArriveActivity.removeDialog(3);
    audio283927ArriveActivity.cancelTrackInfoLookup();
    audio283927ArriveActivity.trackInfoTitle = item.title;
    // Blanked so details from an earlier lookup do not carry over.
    audio283927ArriveActivity.trackInfoArtist = "";
    audio283927ArriveActivity.trackInfoAlbum = "";
    audio283927ArriveActivity.trackInfoYear = "";
    audio283927ArriveActivity.trackInfoShoutcast = "";
    audio283927ArriveActivity.trackInfoDescription = item.description;
    audio283927ArriveActivity.trackInfoScrollY = 0;
    audio283927ArriveActivity.showingTrackInfo = true;
    audio283927ArriveActivity.showDialog(2);
  }
}
