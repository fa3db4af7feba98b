/*
 * Runs when a Podcast14429 track-info lookup fails. Dialog 3 is removed and a long toast reports
 * the failure instead of showing dialog 2.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast14429ErrorRunnable
    implements Runnable
{
    final Podcast14429 outer;

    Podcast14429ErrorRunnable(Podcast14429 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
