/*
 * Handles a failed Podcast15308 track-info lookup by removing dialog 3 and showing a long toast,
 * without opening dialog 2.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast15308ErrorRunnable
	implements Runnable
{

	final Podcast15308 podcast;

	Podcast15308ErrorRunnable(Podcast15308 podcast)
	{
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
