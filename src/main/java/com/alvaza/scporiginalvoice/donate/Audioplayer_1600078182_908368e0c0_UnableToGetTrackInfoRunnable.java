/*
 * Runnable for the activity that handles a failed track info request by removing dialog 3 and
 * showing a long toast with a string resource.
 */
package com.alvaza.scporiginalvoice.donate;

import android.widget.Toast;

final class Audioplayer_1600078182_908368e0c0_UnableToGetTrackInfoRunnable implements Runnable {
    final Audioplayer_1600078182_908368e0c0 outer;

    Audioplayer_1600078182_908368e0c0_UnableToGetTrackInfoRunnable(final Audioplayer_1600078182_908368e0c0 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Leaves the track fields and playback untouched; it only removes the dialog and shows a
        // toast.
        this.outer.removeDialog(3);
        // The activity is passed as the Context for the toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
