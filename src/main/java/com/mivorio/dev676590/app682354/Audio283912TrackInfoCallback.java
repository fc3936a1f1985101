package com.mivorio.dev676590.app682354;

final class Audio283912TrackInfoCallback implements TrackInfoCallback {
    final Audio283912 owner;
    final AudioItem item;

    Audio283912TrackInfoCallback(Audio283912 audio283912, AudioItem audioitem) {
        this.owner = audio283912;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tagsInfo) {
        // Tag fields fall back to empty strings, not null, when tagsInfo is null. The description
        // always comes from the item.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.removeDialog(3);
        this.owner.hideRefreshProgress();
        this.owner.infoTitle = this.item.title;

        if (tagsInfo != null) {
            // An empty tag title falls back to the playlist title.
            if (tagsInfo.title != null && !"".equals(tagsInfo.title)) {
                this.owner.infoTitle = tagsInfo.title;
            }
            this.owner.infoArtist = tagsInfo.artist;
            this.owner.infoAlbum = tagsInfo.album;
            this.owner.infoGenre = tagsInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoNotes = "";
        this.owner.infoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // trackInfoReady is set before dialog 2 is shown.
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
