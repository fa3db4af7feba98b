/*
 * Reports a failed track info lookup on the Podcast31072 screen: dialog 3 is removed, then a long
 * toast is shown.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast31072ErrorRunnable implements Runnable
{
	final Podcast31072 podcast;
	
	Podcast31072ErrorRunnable(Podcast31072 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
