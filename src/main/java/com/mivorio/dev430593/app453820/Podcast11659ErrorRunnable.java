/*
 * Ends a failed Podcast11659 track-info lookup: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast11659ErrorRunnable
	implements Runnable
{
	Podcast11659ErrorRunnable(Podcast11659 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast11659 podcast;
}
