package com.mivorio.dev430593.app453820;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info couldn't be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Podcast15896 podcast;

	TrackInfoFailedRunnable(Podcast15896 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// The podcast activity serves as the toast's context.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
