/*
 * Runs when track info could not be fetched: it closes the progress dialog and tells the user so
 * with a long toast.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Podcast11657 outer;

    TrackInfoFailedRunnable(Podcast11657 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // 3: getting-track-info dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
