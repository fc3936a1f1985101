/*
 * Handles the results of a track fetch. A ShoutcastInfo result goes to audio.showTrackInfo
 * together with the item.
 */
package com.mivorio.dev676590.app682354;

final class TrackFetchListener implements Fetcher.FetchListener {

      final Audio283901 audio;
      final AudioItem item;

      TrackFetchListener(Audio283901 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void onResult(ShoutcastInfo res) {
        audio.showTrackInfo(item, res);
      }

      @Override
      public final void onError(String error, int code) {
        // Only codes -1 and -3 keep the error text, stored in lastBadHtml; any other code is
        // ignored and shows nothing.
        switch (code) {
        case -1:
        case -3:
          audio.lastBadHtml = error;
          return;
        }
      }
    }
