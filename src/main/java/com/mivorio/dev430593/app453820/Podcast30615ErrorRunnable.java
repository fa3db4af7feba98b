/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast30615ErrorRunnable implements Runnable {
    
    final Podcast30615 podcast;

    Podcast30615ErrorRunnable(final Podcast30615 activity) {
        podcast = activity;
    }

    @Override
    final public void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
