/*
 * Removes dialog 3 from its Audio283912 owner, then shows the unable_to_get_track_info string as a
 * long toast; the owner is fixed at construction.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283912TrackInfoErrorRunnable implements Runnable {
    final Audio283912 owner;

    Audio283912TrackInfoErrorRunnable(Audio283912 audio283912) {
        this.owner = audio283912;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
