/*
 * Failure path for Podcast18813's track info lookup: dialog 3 is removed and a long toast is
 * shown, with trackInfoTask and pendingTrackItem left as they are.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast18813ErrorRunnable implements Runnable
{
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast18813 podcast;

    Podcast18813ErrorRunnable(Podcast18813 activity)
    {
        podcast = activity;
    }
}
