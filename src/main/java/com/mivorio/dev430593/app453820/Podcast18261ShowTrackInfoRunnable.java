/*
 * Opens Podcast18261's track info dialog using only the item's title and description. Every other
 * field is blanked and the scroll is reset to the top.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18261ShowTrackInfoRunnable implements Runnable {
	final Podcast18261 podcast;
	final AudioItem item;

	Podcast18261ShowTrackInfoRunnable(Podcast18261 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		// Dropping metadataTask and trackInfoItem detaches the screen from this lookup before the
		// fields are filled.
		podcast.metadataTask = null;

		podcast.trackInfoItem = null;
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
