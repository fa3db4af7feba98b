/*
 * Receives a Podcast11663 track-info lookup result for the AudioItem captured at construction and
 * turns it into dialog 2. Dialog 3 is removed and loadTask cleared. Title and description come
 * from the item, and artist, album and year come from the result. showingTrackInfo is set before
 * showDialog(2).
 */
package com.mivorio.dev430593.app453820;

final class Podcast11663TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Podcast11663 outer;

	Podcast11663TrackInfoCallback(Podcast11663 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this.outer.removeDialog(3);
		this.outer.loadTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year to empty strings, so values from an earlier
		// item are not shown.
		if (result != null) {
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The Shoutcast text is always blank on this path, whatever the result holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// The pending item is cleared after showingTrackInfo is set.
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.pendingAudioItem = null;
		this.outer.showDialog(2);
	}
}
