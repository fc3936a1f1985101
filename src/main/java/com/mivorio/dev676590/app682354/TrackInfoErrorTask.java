/*
 * This Runnable removes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string, using the activity as context.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

      final Audio283901 audio;

      TrackInfoErrorTask(Audio283901 audio) {
        this.audio = audio;
      }

      @Override
      public final void run() {
          audio.removeDialog(3);
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
