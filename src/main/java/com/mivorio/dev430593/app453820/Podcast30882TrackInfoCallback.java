/*
 * Takes the tag lookup result for one item on the Podcast30882 screen. It removes dialog 3,
 * releases currentTask, fills the trackInfo fields from the item and the result, clears
 * pendingTrack and shows dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class Podcast30882TrackInfoCallback
	implements TrackInfoCallback {
	final Podcast30882 podcast;
	final AudioItem item;

	Podcast30882TrackInfoCallback(final Podcast30882 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * When trackInfo is null, artist, album and year are blanked. The shoutcast field is always
	 * cleared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);
		// Released first, so the screen no longer holds the finished task while the fields change.
		podcast.currentTask = null;
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrack = null;
		// The dialog is shown only after every trackInfo field has been set.
		podcast.showDialog(2);
	}
}
