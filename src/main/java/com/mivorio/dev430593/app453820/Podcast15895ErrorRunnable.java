/*
 * Runs when a Podcast15895 track-info lookup fails. It removes dialog 3, then shows a long toast
 * with the outer object as context.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast15895ErrorRunnable implements Runnable {
	final Podcast15895 outer;

	Podcast15895ErrorRunnable(final Podcast15895 podcast) {
		this.outer = podcast;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 2 is not shown on this path.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
