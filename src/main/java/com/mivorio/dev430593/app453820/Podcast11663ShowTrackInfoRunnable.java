/*
 * Shows dialog 2 on a Podcast11663 screen for one AudioItem without a lookup result. Dialog 3 is
 * dropped, loadTask cleared, the tag and Shoutcast fields blanked and the scroll reset to 0.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11663ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Podcast11663 outer;

	Podcast11663ShowTrackInfoRunnable(Podcast11663 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.loadTask = null;
		// The pending item is cleared here before showingTrackInfo is set. Only the item's title and
		// description are filled in.
		this.outer.pendingAudioItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
