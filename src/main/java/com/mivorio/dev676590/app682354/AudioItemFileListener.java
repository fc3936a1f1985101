/*
 * Fetch callback for one item. A result is passed with the item to showTrackInfoAsync, and errors
 * coded -1 or -3 store the reason text in lastBadHtml. All other error codes are ignored.
 */
package com.mivorio.dev676590.app682354;

final class AudioItemFileListener implements Fetcher.FetchListener {
    final AudioItem item;
    final Audio283937 audio;

    AudioItemFileListener(Audio283937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.audio.showTrackInfoAsync(this.item, result);
    }

    @Override
    public final void onError(String reason, int value) {
        switch (value) {
            case -3:
            case -1:
                this.audio.lastBadHtml = reason;
                return;
            case -2:
            case 0:
                return;
            default:
                return;
        }
    }
}
