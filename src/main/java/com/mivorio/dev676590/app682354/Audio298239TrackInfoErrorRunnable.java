/*
 * Removes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info message,
 * using the owner as the context.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio298239TrackInfoErrorRunnable implements Runnable
{
	final Audio298239 owner;
	
	Audio298239TrackInfoErrorRunnable(Audio298239 audio)
	{
		this.owner = audio;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
