/*
 * Runnable that, when run, removes the host's dialog with id 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast.
 */
final class ErrorToastRunnable implements Runnable {
    private final Podcast15893 podcast;

    ErrorToastRunnable(Podcast15893 host) {
        podcast = host;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
