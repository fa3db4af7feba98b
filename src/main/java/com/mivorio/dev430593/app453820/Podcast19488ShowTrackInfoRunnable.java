/*
 * Runs when no metadata is available for an item on Podcast19488, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app453820;

/**
 * Shows the track-info dialog with only title and description, clearing every other field.
 */
final class Podcast19488ShowTrackInfoRunnable implements Runnable {
	final Podcast19488 podcast;
	final AudioItem item;

	Podcast19488ShowTrackInfoRunnable(Podcast19488 podcast, AudioItem item) {
		this.podcast = podcast;
        this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Lookup state is cleared before the fields are set. For pendingTrackItem this is the
		// reverse of Podcast19488TrackInfoCallback's order.
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
