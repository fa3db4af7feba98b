package com.mivorio.dev430593.app453820;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Podcast13662 owner;
	
	TrackInfoFailedRunnable(Podcast13662 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
