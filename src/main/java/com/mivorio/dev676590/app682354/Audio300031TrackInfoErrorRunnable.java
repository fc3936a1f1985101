/*
 * Handles a failed track info fetch for Audio300031 by discarding dialog 3 and showing a long
 * error toast.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio300031TrackInfoErrorRunnable implements Runnable {
   /**
    * Also serves as the Context for Toast.makeText.
    */
   final Audio300031 owner;

   Audio300031TrackInfoErrorRunnable(Audio300031 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Removes dialog 3 without opening dialog 2. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
