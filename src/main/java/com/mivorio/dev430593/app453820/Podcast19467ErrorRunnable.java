/*
 * Closes dialog 3 on Podcast19467 and shows a long toast when track info fails; trackInfoTask and
 * pendingTrack stay set.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast19467ErrorRunnable implements Runnable {
    final Podcast19467 podcast;

    Podcast19467ErrorRunnable(Podcast19467 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
