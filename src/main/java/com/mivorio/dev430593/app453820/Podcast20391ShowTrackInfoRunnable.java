/*
 * Fallback for the Podcast20391 screen that swaps dialog 3 for dialog 2 showing only the item's
 * title and description. It clears currentTask and pendingTrack, sets the other four info strings
 * to empty and puts the scroll position back to 0.
 */
package com.mivorio.dev430593.app453820;

final class Podcast20391ShowTrackInfoRunnable implements Runnable {
	final Podcast20391 owner;
	final AudioItem item;

	Podcast20391ShowTrackInfoRunnable(Podcast20391 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
