/*
 * Ends a failed Podcast14199 track-info lookup by removing dialog 3 and showing a long toast, and
 * dialog 2 is not opened on this path.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast14199ErrorRunnable implements Runnable {
    final Podcast14199 outer;

    Podcast14199ErrorRunnable(Podcast14199 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
