/*
 * Failure handler for Podcast19489's track info lookup. Unlike on the two success paths,
 * infoLoadTask and pendingInfoItem are left set.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast19489ErrorRunnable implements Runnable {
    final Podcast19489 podcast;
    Podcast19489ErrorRunnable(Podcast19489 podcast) {
        this.podcast = podcast;
    }
    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Removes the dialog and tells the user with a long toast. No track info dialog follows.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
