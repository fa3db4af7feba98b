/*
 * Runs against the outer screen, swapping dialog 3 for dialog 2 after the track fields are loaded
 * from the item alone.
 */
package com.mivorio.dev430593.app453820;

/**
 * Shows dialog 2 from the item alone, with no lookup. Artist, album, year and trackShoutcast stay
 * empty.
 */
final class Podcast11629ShowTrackInfoTask implements Runnable {
	final Podcast11629 outer;
	final AudioItem item;
	
	Podcast11629ShowTrackInfoTask(Podcast11629 outer, AudioItem track) {
		this.outer = outer;
		this.item = track;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// The scroll offset goes back to 0, so no offset from an earlier track carries over.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // TrackInfo
	}
}
