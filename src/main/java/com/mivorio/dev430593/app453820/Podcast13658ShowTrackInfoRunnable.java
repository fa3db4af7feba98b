/*
 * Opens dialog 2 for one item when no fetched track details exist, so only title and description
 * come from the item and every other field is blanked.
 */
package com.mivorio.dev430593.app453820;

final class Podcast13658ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast13658 podcast;

	Podcast13658ShowTrackInfoRunnable(Podcast13658 loc, AudioItem item_) {
		podcast = loc;
		item = item_;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Clearing trackInfoTask and trackInfoItem marks the lookup as finished before the dialog
		// opens.
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		{
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
		}
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
