/*
 * Ends a failed track info lookup on the Podcast30882 screen by removing dialog 3 and telling the
 * user with a toast.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast30882ErrorRunnable
	implements Runnable {
	final Podcast30882 podcast;

	Podcast30882ErrorRunnable(final Podcast30882 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// A long toast is shown after dialog 3 has been removed.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
