package com.mivorio.dev676590.app682354;

final class AudioItemInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio283937 audio;

    AudioItemInfoCallback(Audio283937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The lookup is over: closes dialog 3 and hides the refresh action before filling in new
        // values and showing dialog 2.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.removeDialog(3);
        this.audio.hideRefreshAction();
        this.audio.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are blank. The description always comes from the
        // item, and so does the title when the tag title is empty. Tag values are trimmed, and a
        // missing one becomes "".
        if (info != null) {
            if (info.title != null && info.title.length() > 0) {
                this.audio.trackInfoTitle = info.title.trim();
            }
            this.audio.trackInfoArtist = info.artist == null ? "" : info.artist.trim();
            this.audio.trackInfoAlbum = info.album == null ? "" : info.album.trim();
            this.audio.trackInfoYear = info.year == null ? "" : info.year.trim();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
