/*
 * Hands a fetched ShoutcastInfo for its AudioItem to Audio298236.showTrackInfo, and keeps the html
 * of some failures.
 */
package com.mivorio.dev676590.app682354;

final class Audio298236TrackResultListener implements Fetcher.FetchListener
{
    Audio298236TrackResultListener(Audio298236 audio298236, AudioItem audioitem)
    {
        outer = audio298236;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult)
    {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 store the html in lastBadHtml; other codes do nothing.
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

    final Audio298236 outer;
    final AudioItem item;
}
