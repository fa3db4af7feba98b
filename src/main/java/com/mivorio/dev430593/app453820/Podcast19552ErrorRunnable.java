/*
 * Used when Podcast19552's track info lookup fails. Unlike on the two paths that open dialog 2,
 * trackInfoTask and pendingTrack are not cleared here.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Podcast19552ErrorRunnable implements Runnable {

    final Podcast19552 podcast;

    Podcast19552ErrorRunnable(Podcast19552 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
