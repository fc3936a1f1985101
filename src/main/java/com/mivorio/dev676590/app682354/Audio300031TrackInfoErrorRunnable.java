package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio300031TrackInfoErrorRunnable implements Runnable {
   // $FF: synthetic field
   final Audio300031 this$0;

   Audio300031TrackInfoErrorRunnable(Audio300031 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Removes dialog 3 without opening dialog 2. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
