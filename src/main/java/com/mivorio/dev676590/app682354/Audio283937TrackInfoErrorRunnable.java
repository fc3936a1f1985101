/*
 * Closes dialog 3 on the given Audio283937 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283937TrackInfoErrorRunnable implements Runnable {
	final Audio283937	audio;

	Audio283937TrackInfoErrorRunnable(Audio283937 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
