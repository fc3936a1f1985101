/*
 * Forwards a metadata fetch result for one AudioItem, together with that item, to the owner's
 * showTrackInfo. An error only writes the owner's metadataError, and only for some status codes.
 */
package com.mivorio.dev676590.app682354;

final class Audio283912TrackResultListener implements Fetcher.FetchListener {
    final Audio283912 owner;
    final AudioItem item;

    Audio283912TrackResultListener(Audio283912 audio283912, AudioItem audioitem) {
        this.owner = audio283912;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult) {
        this.owner.showTrackInfo(this.item, trackresult);
    }

    @Override
    public final void onError(String msg, int statusCode) {
        // Only codes -1 and -3 keep the message in metadataError. Any other failure is dropped
        // silently.
        switch (statusCode) {
            // For example, statusCode 404 returns here, so an earlier metadataError value stays.
            default:
                return;
            case -1:
            case -3:
                this.owner.metadataError = msg;
                break;
        }
    }
}
