package com.mivorio.dev430593.app453820;

import android.widget.Toast;

/**
 * Toast.makeText needs a thread with a Looper, so post this to the UI thread.
 */
final class TrackInfoFailedRunnable implements Runnable
{
   final Podcast19466 podcast;
   
   TrackInfoFailedRunnable(Podcast19466 podcast)
   {
      this.podcast = podcast;
   }
   
   @Override
   public final void run()
   {
      // The pending dialog is removed before the failure toast appears.
      podcast.removeDialog(3);
      Toast toast = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
