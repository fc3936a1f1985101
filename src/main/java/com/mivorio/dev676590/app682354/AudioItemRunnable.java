/*
 * Closes dialog 3 and hides the refresh action. Then it takes the title and description from the
 * item, blanks the other track fields, scrolls back to the top and opens dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class AudioItemRunnable implements Runnable {
    final AudioItem item;
    final Audio283937 audio;

    AudioItemRunnable(Audio283937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the metadata callback but with no track data.
        this.audio.removeDialog(3);
        this.audio.hideRefreshAction();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
