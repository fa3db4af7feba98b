/*
 * Closes dialog 3 on Podcast18261 and shows a long toast when track info can't be loaded; no other
 * state changes.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast18261ErrorRunnable implements Runnable {
	final Podcast18261 podcast;

	Podcast18261ErrorRunnable(Podcast18261 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
