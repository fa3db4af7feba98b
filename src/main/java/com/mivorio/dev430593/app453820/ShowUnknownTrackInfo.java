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
		podcast.trackInfoTask = null;
		// Cleared here before the fields are filled in, unlike TrackInfoLoadedCallback, which
		// clears it after setting them.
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
