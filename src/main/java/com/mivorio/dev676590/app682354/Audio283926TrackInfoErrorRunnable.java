/*
 * When run, removes dialog 3 from the owning Audio283926 activity and shows a long toast saying
 * the track info could not be got.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283926TrackInfoErrorRunnable implements Runnable {
	
    final Audio283926 owner;

    Audio283926TrackInfoErrorRunnable(Audio283926 audio283926) {
        owner = audio283926;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
