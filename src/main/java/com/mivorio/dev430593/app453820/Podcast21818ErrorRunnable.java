/*
 * Ends a failed track-info request on the Podcast21818 screen: dialog 3 is removed first, so it is
 * already gone when the long failure toast appears.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast21818ErrorRunnable
        implements Runnable {
    final Podcast21818 podcast;

    Podcast21818ErrorRunnable(Podcast21818 podcast) {
        this.podcast = podcast;
    }

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
