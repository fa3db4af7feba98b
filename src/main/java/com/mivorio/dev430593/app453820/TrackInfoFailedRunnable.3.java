package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Podcast15894 podcast;

    TrackInfoFailedRunnable(Podcast15894 podcast2) {
        podcast = podcast2;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
