/*
 * Removes dialog 3 from its Audio283914 owner and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283914TrackInfoErrorRunnable implements Runnable {
	final Audio283914 owner;
	
	Audio283914TrackInfoErrorRunnable(Audio283914 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
