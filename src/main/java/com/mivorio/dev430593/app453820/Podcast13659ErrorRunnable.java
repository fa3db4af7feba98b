/*
 * Ends a failed Podcast13659 track-info lookup by dismissing dialog 3 and showing a long toast,
 * with the owner as the toast's context.
 */
package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class Podcast13659ErrorRunnable implements Runnable {
	final /* synthetic */ Podcast13659 owner;

	Podcast13659ErrorRunnable(final Podcast13659 podcast) {
		this.owner = podcast;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
