/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283920TrackInfoErrorRunnable implements Runnable {
	final Audio283920 owner;
	
	Audio283920TrackInfoErrorRunnable(Audio283920 audioActivity) {
		owner = audioActivity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
