/*
 * Ends a failed track-info lookup on the Podcast11663 screen it holds, telling the user through
 * the unable_to_get_track_info message.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast11663ErrorRunnable implements Runnable {

	final Podcast11663 outer;

	Podcast11663ErrorRunnable(Podcast11663 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a long toast is shown instead of dialog 2.
		this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
	}
}
