package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio298236$19
    implements Runnable
{
    Audio298236$19(Audio298236 audio298236)
    {
        outer = audio298236;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio298236 outer;
}
