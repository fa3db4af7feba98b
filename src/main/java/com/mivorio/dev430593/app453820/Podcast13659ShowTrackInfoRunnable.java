/*
 * Opens dialog 2 for an item that has no fetched details. metadataTask and pendingTrack are
 * cleared first, then artist, album, year and Shoutcast are set to empty strings.
 */
package com.mivorio.dev430593.app453820;

final class Podcast13659ShowTrackInfoRunnable implements Runnable {
	final /* synthetic */ Podcast13659 owner;
	final /* synthetic */ AudioItem item;

	Podcast13659ShowTrackInfoRunnable(final Podcast13659 podcast, final AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Each opening of the dialog starts scrolled to the top.
		this.owner.infoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
