/*
 * Reports a failed track-info lookup. run removes the activity's progress dialog 3, then tells the
 * user that the info could not be fetched.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283915TrackInfoErrorRunnable
    implements Runnable
{

    final Audio283915 outer;

    Audio283915TrackInfoErrorRunnable(Audio283915 audio283915)
    {
        outer = audio283915;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the dialog rather than hiding it, so the next showDialog(3) builds
        // it anew.
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
