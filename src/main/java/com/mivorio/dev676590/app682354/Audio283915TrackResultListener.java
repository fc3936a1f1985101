/*
 * Receives the outcome of a station-info fetch for one audio item, which is captured when the
 * listener is built. A result goes straight to the activity's showTrackInfoDialog together with
 * that item. An error opens no dialog and at most records the returned text in the activity.
 */
package com.mivorio.dev676590.app682354;

final class Audio283915TrackResultListener
    implements Fetcher.FetchListener
{

    final Audio283915 outer;
    final AudioItem item;

    Audio283915TrackResultListener(Audio283915 audio283915, AudioItem audioitem)
    {
        outer = audio283915;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        outer.showTrackInfoDialog(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Failure codes -3 and -1 keep the returned text in lastBadHtml. All other codes are
        // ignored.
        switch (i)
        {
        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;
        default:
            break;
        }
    }
}
