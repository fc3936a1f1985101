/*
 * When a track info lookup fails, drops dialog 3 from Audio298236 and shows an error toast.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio298236TrackInfoErrorRunnable
    implements Runnable
{
    Audio298236TrackInfoErrorRunnable(Audio298236 audio298236)
    {
        outer = audio298236;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity, used both for removeDialog and as the toast's Context.
     */
    final Audio298236 outer;
}
