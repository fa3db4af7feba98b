/*
 * Handles a finished track lookup for one item in Podcast15895. infoTask is cleared at once, and
 * the title and description are taken from the item whatever the lookup returned. pendingTrackItem
 * is cleared only after every field is written.
 */
package com.mivorio.dev430593.app453820;

/**
 * Fills the outer track-info fields for item, then replaces dialog 3 with dialog 2.
 */
final class Podcast15895TrackInfoCallback implements TrackInfoCallback {
	final Podcast15895 outer;

	final AudioItem item;

	Podcast15895TrackInfoCallback(final Podcast15895 podcast, final AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;

		// A null result still opens the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			// Copied unchanged, so a null inside a non-null trackInfo stays null.
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared for info from this callback.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
