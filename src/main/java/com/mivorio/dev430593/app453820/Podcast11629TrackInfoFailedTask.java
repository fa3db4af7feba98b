/*
 * Failure path for a track lookup on the outer screen. It works with dialogs and shows a Toast, so
 * it runs on the UI thread.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast instead of showing track info.
 */
final class Podcast11629TrackInfoFailedTask implements Runnable {
	final Podcast11629 outer;
	
	Podcast11629TrackInfoFailedTask(Podcast11629 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, com.mivorio.dev430593.app453820.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
