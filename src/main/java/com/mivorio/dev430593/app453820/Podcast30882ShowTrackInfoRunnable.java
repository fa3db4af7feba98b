/*
 * Shows dialog 2 from the item's own title and description alone, after removing dialog 3 and
 * clearing currentTask and pendingTrack. The screen ends as it would after
 * Podcast30882TrackInfoCallback with a null result.
 */
package com.mivorio.dev430593.app453820;

final class Podcast30882ShowTrackInfoRunnable
	implements Runnable {
	final Podcast30882 podcast;
	final AudioItem item;

	Podcast30882ShowTrackInfoRunnable(final Podcast30882 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Shows track info using only the item's title and description. Every other field is blanked.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingTrack = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The dialog opens at its top for each track.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// All fields are assigned before the dialog is shown.
		podcast.showDialog(2);
	}
}
