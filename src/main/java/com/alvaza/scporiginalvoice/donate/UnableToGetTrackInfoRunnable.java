/*
 * Runnable that tells the user, through a long toast on the owning activity, that track info could
 * not be obtained.
 */
package com.alvaza.scporiginalvoice.donate;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
  implements Runnable
{
  final AudioPlayerActivity owner;

  UnableToGetTrackInfoRunnable(AudioPlayerActivity activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 first.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
