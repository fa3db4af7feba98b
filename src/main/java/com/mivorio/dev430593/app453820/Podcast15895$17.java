package com.mivorio.dev430593.app453820;

/**
 * Opens dialog 2 with only the item's title and description. Here access$4900 runs before
 * access$4500, unlike in the callback.
 */
final class Podcast15895$17 implements Runnable {
	final Podcast15895 outer;

	final AudioItem item;

	Podcast15895$17(final Podcast15895 podCast, final AudioItem item) {
		this.outer = podCast;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast15895.access$4700(outer);
		Podcast15895.access$4900(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast15895.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
