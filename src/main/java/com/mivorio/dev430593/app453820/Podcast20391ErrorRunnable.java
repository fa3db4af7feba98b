/*
 * Reports a failed track info lookup on the Podcast20391 screen. It closes a dialog and shows a
 * toast, so it has to run on the UI thread.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast20391ErrorRunnable implements Runnable {
	final Podcast20391 owner;

	Podcast20391ErrorRunnable(Podcast20391 podcast) {
		owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
