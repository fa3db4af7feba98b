/*
 * Shows track info built only from the cached item: it clears pending metadata work, fills the
 * owner's fields with the item's title and description, blanks the rest, and then swaps one dialog
 * for another.
 */
package com.mivorio.dev430593.app453820;

final class ShowCachedTrackInfo implements Runnable {
	
	final Podcast13662 owner;
	final AudioItem item;
	
	ShowCachedTrackInfo(Podcast13662 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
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
