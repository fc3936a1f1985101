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
        // Closes dialog 3 and clears the old state before filling in new values and showing dialog
        // 2.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are blank. The title and description always come
        // from the item.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
