/*
 * Turns a finished metadata lookup for one item into the owner's track-info fields and opens
 * dialog 2. metadataTask is cleared at once, and every field is overwritten so nothing from an
 * earlier item remains. The scroll position restarts at 0.
 */
package com.mivorio.dev430593.app453820;

final class Podcast13659TrackInfoCallback implements TrackInfoCallback {
	final /* synthetic */ Podcast13659 owner;
	final /* synthetic */ AudioItem item;

	Podcast13659TrackInfoCallback(final Podcast13659 podcast, final AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
		// item, and trackInfo only adds artist, album and year.
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still shows the dialog, with these fields blank.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.infoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// pendingTrack is cleared only after every field is written, while the runnable clears it
		// before them.
		this.owner.pendingTrack = null;
		this.owner.showDialog(2);
	}
}
