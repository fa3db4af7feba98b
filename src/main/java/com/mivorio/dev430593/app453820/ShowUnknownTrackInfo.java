package com.mivorio.dev430593.app453820;

/**
 * Shows the track info dialog with only the item's title and description when no details are
 * available.
 */
final class ShowUnknownTrackInfo implements Runnable {
	final Podcast15896 podcast;
	final AudioItem item;

	ShowUnknownTrackInfo(Podcast15896 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast15896.clearTrackInfo(podcast);
		// Called here before the fields are filled in, unlike TrackInfoLoadedCallback, which
		// refreshes after setting them.
		Podcast15896.refreshTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast15896.prepareTrackInfoDialog(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
