/*
 * Handles a failed Podcast14368 track-info lookup by removing dialog 3, then showing a long toast
 * with the activity as context.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast14368ErrorRunnable implements Runnable {
  Podcast14368ErrorRunnable( Podcast14368 activity ) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog( 3 );
    // Closes dialog 3.
    Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }

  final Podcast14368 activity;
}
