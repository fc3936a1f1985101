package com.mivorio.dev676590.app682354;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio283910TrackInfoErrorRunnable implements Runnable {
	final Audio283910 activity;

	Audio283910TrackInfoErrorRunnable(Audio283910 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Closes dialog 3 and reports the failure with a long toast. No track info fields change.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
