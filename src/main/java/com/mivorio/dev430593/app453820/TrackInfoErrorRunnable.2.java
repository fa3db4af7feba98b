package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast13660 outer;
	
	TrackInfoErrorRunnable(Podcast13660 pActivity) {
		this.outer = pActivity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
