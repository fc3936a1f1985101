/*
 * Fills Audio300031's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio300031NoTrackInfoRunnable implements Runnable {
   final Audio300031 owner;
   final AudioItem audioItem;

   Audio300031NoTrackInfoRunnable(Audio300031 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.hideRefreshProgress();
      // The title and description come from the AudioItem, never from tags.
      this.owner.trackInfoTitle = this.audioItem.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.audioItem.description;
      // Scroll resets to 0, so each showing starts at the top.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
