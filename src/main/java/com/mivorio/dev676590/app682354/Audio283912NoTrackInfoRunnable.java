package com.mivorio.dev676590.app682354;

final class Audio283912NoTrackInfoRunnable implements Runnable {
    final Audio283912 this$0;
    final AudioItem val$item;

    Audio283912NoTrackInfoRunnable(Audio283912 audio283912, AudioItem audioitem) {
        this.this$0 = audio283912;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        // Shows the item's own title and description with empty artist, album, genre and notes.
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
