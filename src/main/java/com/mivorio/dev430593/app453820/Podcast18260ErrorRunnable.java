/*
 * Failure handler for Podcast18260's track info lookup: it removes dialog 3 and shows a long
 * toast, leaving trackInfoTask and trackInfoItem unchanged.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast18260ErrorRunnable
  implements Runnable
{
  final Podcast18260 podcast;
  
  Podcast18260ErrorRunnable(Podcast18260 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
	this.podcast.removeDialog(3);
	Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
