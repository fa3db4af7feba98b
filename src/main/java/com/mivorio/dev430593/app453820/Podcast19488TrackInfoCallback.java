/*
 * Completes a track info lookup on Podcast19488. It shares trackInfoTask, pendingTrackItem and the
 * display fields with Podcast19488ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app453820;

/**
 * Fills the track-info fields from item and info, then shows dialog 2.
 */
final class Podcast19488TrackInfoCallback implements TrackInfoCallback {
    final Podcast19488 podcast;
    final AudioItem item;
	
	Podcast19488TrackInfoCallback(Podcast19488 podcast, AudioItem item) {
		this.podcast = podcast;
        this.item =  item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// Title and description always come from the item, even when info is present.
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			// Without info these are blanked so values from an earlier track never remain.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// pendingTrackItem is cleared only after every field is written.
		podcast.pendingTrackItem = null;		
		podcast.showDialog(2);
	}
}
