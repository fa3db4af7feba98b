package com.mivorio.dev430593.app453820;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Podcast18259 podcast;
	final AudioItem item;

	TrackInfoLoadListener(Podcast18259 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
		}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismiss the "getting track info" dialog
		podcast.removeDialog(Podcast18259.TRACK_LOADING_DIALOG_ID);
		podcast.pendingLoadTask = null;
		podcast.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty strings rather than keeping old
		// values.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist; 
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear =trackInfo.year;
			}
		else {
			podcast.trackInfoArtist = ""; 
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			}
		
		// Shoutcast
		podcast.trackInfoShoutcast = "";
		
		// Description
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;
				
		podcast.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, the pending item is cleared here after the scroll is reset and
		// the flag is set.
		podcast.pendingItem = null;
		// Show the track info dialog
		podcast.showDialog(Podcast18259.TRACK_INFO_DIALOG_ID);
	}
}
