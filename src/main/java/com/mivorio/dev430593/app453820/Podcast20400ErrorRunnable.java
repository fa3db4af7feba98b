/*
 * Failure path of the Podcast20400 track info lookup. It changes dialogs and shows a toast, so it
 * must run on the UI thread.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast20400ErrorRunnable implements Runnable {
  final Podcast20400 podcast;

  Podcast20400ErrorRunnable(Podcast20400 activity) {
    podcast = activity;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    // Closes dialog 3, then shows a long toast.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
