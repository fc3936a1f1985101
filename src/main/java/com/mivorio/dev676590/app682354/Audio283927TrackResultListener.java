package com.mivorio.dev676590.app682354;

final class Audio283927TrackResultListener implements Fetcher.FetchListener
{
  final Audio283927 audio283927ArriveActivity;
  final AudioItem item;

  Audio283927TrackResultListener( final Audio283927 audio283927ArriveActivity, final AudioItem paramAudioItem )
  {
    this.audio283927ArriveActivity = audio283927ArriveActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo result)
  {
    // A successful fetch clears lastBadHtml.
    if (result != null)
    {
      audio283927ArriveActivity.lastBadHtml = null;
    }
    audio283927ArriveActivity.handleTrackResult(item, result);
  }

  @Override
  public final void onError(String html, int result)
  {
    // Only results -1 and -3 keep the returned HTML. All other codes are dropped.
    switch (result)
    {
    case -1:
    case -3:
      audio283927ArriveActivity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
