/*
 * Failure handler for Podcast19465's track info lookup. Unlike the two paths that open dialog 2,
 * it does not clear currentTask or pendingTrackItem.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast19465ErrorRunnable
	implements Runnable
{
	final Podcast19465 podcast;
	

	Podcast19465ErrorRunnable(Podcast19465 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public void run() 
	{
		// On failure the loading dialog is dismissed and a long toast explains why.
		podcast.removeDialog(3);	// loading track info dialog
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
