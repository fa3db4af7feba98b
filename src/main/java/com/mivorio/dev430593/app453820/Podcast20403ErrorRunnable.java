/*
 * Ends a failed track-info request on the Podcast20403 screen by removing dialog 3 and showing a
 * long toast that the track info could not be got.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast20403ErrorRunnable
        implements Runnable {

    final Podcast20403 podcast;

    Podcast20403ErrorRunnable(Podcast20403 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Dialog 3 is removed before the message.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
