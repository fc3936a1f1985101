/*
 * Passes a fetch result for one AudioItem to its Audio283926 owner's showTrackInfo; on error codes
 * -3 and -1 it stores the returned HTML in the owner's lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev676590.app682354;

final class Audio283926TrackResultListener implements Fetcher.FetchListener {

    final Audio283926 owner;
    final AudioItem item;

    Audio283926TrackResultListener(Audio283926 audio283926, AudioItem audioitem) {
        owner = audio283926;
        item = audioitem;
    }

    @Override
	public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
	public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
