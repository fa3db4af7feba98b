/*
 * Runnable for the failure path: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast11658 podcast;

    TrackInfoErrorRunnable(final Podcast11658 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
