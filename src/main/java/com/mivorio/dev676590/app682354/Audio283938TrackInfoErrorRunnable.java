/*
 * Failure path for a track info request: clears dialog 3 and shows a long error toast.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283938TrackInfoErrorRunnable
	implements Runnable
{
	final Audio283938 outer;
	
	Audio283938TrackInfoErrorRunnable(Audio283938 ctx)
	{
		outer = ctx;
	}
	
	@Override
	public final void run()
	{
		// removeDialog discards dialog 3, so a later showDialog(3) builds it anew.
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
