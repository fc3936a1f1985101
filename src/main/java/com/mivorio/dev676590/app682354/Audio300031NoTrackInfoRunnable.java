package com.mivorio.dev676590.app682354;

final class Audio300031NoTrackInfoRunnable implements Runnable {
   // $FF: synthetic field
   final Audio300031 this$0;
   // $FF: synthetic field
   final AudioItem val$audioItem;

   Audio300031NoTrackInfoRunnable(Audio300031 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the item's title and description. Every other field is blanked so
      // earlier values don't show through.
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshProgress();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
