/*
 * Passes a fetched ShoutcastInfo for its AudioItem to Audio300031.showTrackInfo.
 */
package com.mivorio.dev676590.app682354;

final class Audio300031TrackResultListener implements Fetcher.FetchListener {
   final Audio300031 owner;
   final AudioItem audioItem;

   Audio300031TrackResultListener(Audio300031 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      this.owner.showTrackInfo(this.audioItem, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Codes -3 and -1 store the html in lastBadHtml; falling into the empty default changes
      // nothing, and other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
      default:
      }
   }
}
