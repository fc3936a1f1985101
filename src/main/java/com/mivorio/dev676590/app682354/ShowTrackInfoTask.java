/*
 * This Runnable shows track-info dialog 2 for an item using only its title and description, and
 * leaves artist, album, year and shoutcast empty. It first clears the activity's pending task and
 * item, removes dialog 3 and hides the refresh progress.
 */
package com.mivorio.dev676590.app682354;

final class ShowTrackInfoTask implements Runnable {

      final Audio283901 audio;
      final AudioItem item;

      ShowTrackInfoTask(Audio283901 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void run() {
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset so a new track's info starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
      }
    }
