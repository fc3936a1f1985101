package com.mivorio.dev676590.app682354;

final class Audio300031TrackResultListener implements Fetcher.FetchListener {
   // $FF: synthetic field
   final Audio300031 this$0;
   // $FF: synthetic field
   final AudioItem val$audioItem;

   Audio300031TrackResultListener(Audio300031 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$audioItem = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      this.this$0.showTrackInfo(this.val$audioItem, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }
}
