/*
 * Removes dialog 3 on the outer object and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio283929 outer;

	TrackInfoFailedRunnable(Audio283929 audio283929) {
		super();
		outer = audio283929;
	}

	public final void run() {
		outer.removeDialog(3);		
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, duration);
		toast.show();
	}
}
