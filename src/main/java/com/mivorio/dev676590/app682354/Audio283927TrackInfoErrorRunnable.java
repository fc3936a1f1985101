package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283927TrackInfoErrorRunnable implements Runnable
{
  final Audio283927 audio283927ArriveActivity;

  Audio283927TrackInfoErrorRunnable( final Audio283927 audio283927ArriveActivity )
  {
    this.audio283927ArriveActivity = audio283927ArriveActivity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the failure message is shown.
    audio283927ArriveActivity.removeDialog(3);
    Toast.makeText(audio283927ArriveActivity, R.string.unable_to_get_track_info, 1).show();
  }
}
