/*
 * Ends a failed track-info request on the Podcast25407 screen by removing dialog 3 and showing a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast25407ErrorRunnable implements Runnable {
    final Podcast25407 owner;

    Podcast25407ErrorRunnable(Podcast25407 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
