/*
 * Applies one item's tag lookup result to the Podcast20391 screen. Title and description always
 * come from the item, artist, album and year come from the result (empty when it is null), and
 * shoutcast is always empty. It clears currentTask and pendingTrack, closes dialog 3 and shows
 * dialog 2 at scroll 0.
 */
package com.mivorio.dev430593.app453820;

final class Podcast20391TrackInfoCallback implements TrackInfoCallback {
	final Podcast20391 owner;
	final AudioItem item;

	Podcast20391TrackInfoCallback(Podcast20391 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo fileTags) {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		if (fileTags != null) {
			owner.trackInfoArtist = fileTags.artist;
			owner.trackInfoAlbum = fileTags.album;
			owner.trackInfoYear = fileTags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
