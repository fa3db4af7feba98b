/*
 * Finishes a metadata lookup on Podcast18261: it closes dialog 3, fills the shared track info
 * fields from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18261TrackInfoCallback implements TrackInfoCallback {
	final Podcast18261 podcast;
	final AudioItem item;

	Podcast18261TrackInfoCallback(Podcast18261 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);

		podcast.metadataTask = null;

		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, and artist, album and year become empty strings
		// rather than null.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;

		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
