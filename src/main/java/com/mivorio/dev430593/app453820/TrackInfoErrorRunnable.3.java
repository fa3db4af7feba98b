package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    TrackInfoErrorRunnable(final Podcast14200 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Podcast14200 owner;
}
