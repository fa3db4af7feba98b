/*
 * Ends a failed track-info request on the Podcast26373 screen: dialog 3 is removed, then a long
 * toast says the track info could not be got.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast26373ErrorRunnable implements Runnable {
    final Podcast26373 activity;

    Podcast26373ErrorRunnable(Podcast26373 podcast)
    {
        activity = podcast;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and a long toast is shown instead of the track info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
