/*
 * Runnable that reports a failed track-info lookup on the given activity, closing its dialog and
 * showing the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev676590.app682354;

import android.widget.Toast;

final class Audio283927TrackInfoErrorRunnable implements Runnable
{
  /**
   * Serves both as the owner of dialog 3 and as the context the toast is built from.
   */
  final Audio283927 activity;

  Audio283927TrackInfoErrorRunnable( final Audio283927 activity )
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the failure message is shown.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
