package com.mivorio.dev676590.app682354;

final class Audio300031TrackInfoCallback implements TrackInfoCallback {
   // $FF: synthetic field
   final Audio300031 this$0;
   // $FF: synthetic field
   final AudioItem val$audioItem;

   Audio300031TrackInfoCallback(Audio300031 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 and the refresh progress are cleared before dialog 2 is shown with the new
      // values.
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoItem = null;
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshProgress();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      // A null info blanks artist, album and year, so values from an earlier track are never
      // shown.
      if(info != null) {
         // An empty tag title falls back to the playlist title.
         if(info.title != null && !"".equals(info.title)) {
            this.this$0.trackInfoTitle = info.title;
         }
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared for an audio item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
