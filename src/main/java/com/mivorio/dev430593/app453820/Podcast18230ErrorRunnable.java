/*
 * Failure handler for a Podcast18230 track info lookup: it closes dialog 3 and shows a long toast,
 * and leaves activeTask and pendingItem as they are.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast18230ErrorRunnable
    implements Runnable
{

    final Podcast18230 podcast;

    Podcast18230ErrorRunnable(Podcast18230 activity)
    {
        podcast = activity;
    }

    /**
     * This removes dialog 3 and reports the failure with a toast, leaving the track info fields
     * unchanged.
     */
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, com.mivorio.dev430593.app453820.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
