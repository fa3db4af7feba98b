/*
 * Runs on the activity to show an episode's own details in place of a tag lookup, clearing the
 * pending lookup and track, taking only title and description from the item, blanking the other
 * fields and resetting scroll before swapping dialogs.
 */
package com.mivorio.dev430593.app453820;

final class ShowTrackRunnable implements Runnable {

	final Podcast13660 outer;
	final AudioItem item;

	ShowTrackRunnable(Podcast13660 pActivity, AudioItem pItem) {
		this.outer = pActivity;
		this.item = pItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrack = null;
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
