/*
 * Failure path for a track-info lookup. It closes TRACK_INFO_PROGRESS_DIALOG and shows a long
 * toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast11631ErrorRunnable implements Runnable
{
    final Podcast11631      outer;
    
    Podcast11631ErrorRunnable(final Podcast11631 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(Podcast11631.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
