package com.mivorio.dev676590.app682354;

final class Audio283912TrackResultListener implements Fetcher.FetchListener {
    final Audio283912 this$0;
    final AudioItem val$item;

    Audio283912TrackResultListener(Audio283912 audio283912, AudioItem audioitem) {
        this.this$0 = audio283912;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackresult) {
        this.this$0.showTrackInfo(this.val$item, trackresult);
    }

    @Override
    public final void onError(String msg, int statusCode) {
        // Only codes -1 and -3 keep the message in metadataError. Any other failure is dropped
        // silently.
        switch (statusCode) {
            default:
                return;
            case -1:
            case -3:
                this.this$0.metadataError = msg;
                break;
        }
    }
}
