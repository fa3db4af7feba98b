/*
 * Fills Podcast15895's track-info fields for an item with no fetched details and opens dialog 2.
 * infoTask is cleared first. Artist, album, year and Shoutcast become empty strings, while title
 * and description are copied from the item.
 */
package com.mivorio.dev430593.app453820;

/**
 * Opens dialog 2 with only the item's title and description. Here pendingTrackItem is cleared
 * before trackInfoScrollY is reset, unlike in the callback.
 */
final class Podcast15895ShowTrackInfoRunnable implements Runnable {
	final Podcast15895 outer;

	final AudioItem item;

	Podcast15895ShowTrackInfoRunnable(final Podcast15895 podCast, final AudioItem item) {
		this.outer = podCast;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog always starts at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
