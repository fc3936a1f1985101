/*
 * Takes tag info for an AudioItem, clears Audio300031's pending lookup and fills its track-info
 * fields before swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev676590.app682354;

final class Audio300031TrackInfoCallback implements TrackInfoCallback {
   final Audio300031 owner;
   final AudioItem audioItem;

   Audio300031TrackInfoCallback(Audio300031 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.trackInfoTask = null;
      this.owner.trackInfoItem = null;
      this.owner.removeDialog(3);
      this.owner.hideRefreshProgress();
      // The AudioItem title is the default, kept when info is null or its title is null.
      this.owner.trackInfoTitle = this.audioItem.title;
      if(info != null) {
         // An empty tag title falls back to the playlist title.
         if(info.title != null && !"".equals(info.title)) {
            this.owner.trackInfoTitle = info.title;
         }
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         // A null info blanks artist, album and year.
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast text is blank, and the description always comes from the AudioItem.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.audioItem.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
