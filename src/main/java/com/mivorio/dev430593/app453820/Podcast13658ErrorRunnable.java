/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long toast, so dialog 2 is
 * not opened.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast13658ErrorRunnable implements Runnable {
	final Podcast13658 podcast;

	Podcast13658ErrorRunnable(Podcast13658 loc) {
		podcast = loc;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
