package com.mivorio.dev430593.app453820;

/**
 * Fills the track info fields from a lookup result and swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast15896 podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast15896 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast15896.clearTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty while still showing the item's own
		// title and description.
		if (null != trackInfo) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Always cleared, whatever the lookup returned.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast15896.prepareTrackInfoDialog(podcast);
		podcast.showingTrackInfo = true;
		Podcast15896.refreshTrackInfo(podcast);
		podcast.showDialog(2);
	}
}
