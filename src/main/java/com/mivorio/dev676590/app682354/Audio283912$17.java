package com.mivorio.dev676590.app682354;

final class Audio283912$17 implements TrackInfoCallback {
    final Audio283912 this$0;
    final AudioItem val$item;

    Audio283912$17(Audio283912 audio283912, AudioItem audioitem) {
        this.this$0 = audio283912;
        this.val$item = audioitem;
    }

    @Override
    public final void onTagsLoaded(TrackInfo tagsInfo) {
        // Tag fields fall back to empty strings, not null, when tagsInfo is null. The title and
        // description always come from the item.
        this.this$0.removeDialog(3);
        Audio283912.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;

        if (tagsInfo != null) {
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
        Audio283912.access$4900(this.this$0);
        // trackInfoReady is set before access$5300 runs and before dialog 2 is shown.
        this.this$0.trackInfoReady = true;
        Audio283912.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
