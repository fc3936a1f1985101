/*
 * Removes dialog 3 from the owning Audio283936 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio283936 owner;

	TrackInfoErrorRunnable(Audio283936 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
