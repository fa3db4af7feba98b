/*
 * Runnable that closes the track loading dialog and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	final Podcast18259 podcast;

	UnableToGetTrackInfoTask(Podcast18259 podcast) {
		this.podcast = podcast;
		}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast18259.TRACK_LOADING_DIALOG_ID);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
