package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    final Podcast30879 outer;

    TrackInfoErrorRunnable(Podcast30879 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
