package com.mivorio.dev676590.app682354;

final class Audio283912TrackInfoCallback implements TrackInfoCallback {
    final Audio283912 this$0;
    final AudioItem val$item;

    Audio283912TrackInfoCallback(Audio283912 audio283912, AudioItem audioitem) {
        this.this$0 = audio283912;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tagsInfo) {
        // Tag fields fall back to empty strings, not null, when tagsInfo is null. The description
        // always comes from the item.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        this.this$0.infoTitle = this.val$item.title;

        if (tagsInfo != null) {
            // An empty tag title falls back to the playlist title.
            if (tagsInfo.title != null && !"".equals(tagsInfo.title)) {
                this.this$0.infoTitle = tagsInfo.title;
            }
            this.this$0.infoArtist = tagsInfo.artist;
            this.this$0.infoAlbum = tagsInfo.album;
            this.this$0.infoGenre = tagsInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // trackInfoReady is set before dialog 2 is shown.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
