/*
 * Ends a failed track info lookup on the Podcast30631 screen: dialog 3 goes away and a long toast
 * tells the user, while the trackInfo fields stay as they were.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Podcast30631ErrorRunnable implements Runnable {
    final Podcast30631 podcast;
    
    Podcast30631ErrorRunnable(Podcast30631 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
