/*
 * Failure path for Podcast19488's track info lookup. Unlike the other paths, it leaves
 * trackInfoTask and pendingTrackItem untouched and opens no dialog.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info is unavailable.
 */
final class Podcast19488ErrorRunnable implements Runnable {
    final Podcast19488 podcast;

	Podcast19488ErrorRunnable(Podcast19488 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {	
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
