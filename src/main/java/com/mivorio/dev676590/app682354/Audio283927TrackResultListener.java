/*
 * Receives the outcome of a stream info fetch for one item. Every result, null included, goes to
 * the activity's handleTrackResult. Errors with codes -1 and -3 store the returned html in
 * lastBadHtml; other codes change nothing.
 */
package com.mivorio.dev676590.app682354;

final class Audio283927TrackResultListener implements Fetcher.FetchListener
{
  final Audio283927 activity;
  final AudioItem item;

  Audio283927TrackResultListener( final Audio283927 activity, final AudioItem item )
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result)
  {
    // A successful fetch clears lastBadHtml.
    if (result != null)
    {
      activity.lastBadHtml = null;
    }
    activity.handleTrackResult(item, result);
  }

  @Override
  public final void onError(String html, int result)
  {
    switch (result)
    {
    case -1:
    case -3:
      activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
