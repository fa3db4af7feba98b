/*
 * Turns the result of a track lookup for one item into the podcast's track-info fields. Title and
 * description always come from the item, so the lookup only supplies artist, album and year.
 */
package com.mivorio.dev430593.app453820;

/**
 * Callback that shows the track info dialog for an item.
 */
final class Podcast13658TrackInfoCallback implements TrackInfoCallback {
	
	/** The item. */
	final AudioItem item;
	
	/** The podcast. */
	final Podcast13658 podcast;

	Podcast13658TrackInfoCallback(Podcast13658 loc, AudioItem item_) {
		podcast = loc;
		item = item_;
	}
	
	/**
	 * The fields are filled before the scroll is reset and showDialog(2), so the dialog opens
	 * with this item's values. Missing info gives empty strings, not null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		{
			podcast.trackInfoTitle = item.title;
			if (info != null) {
				// A non-null info is copied as is, so a null field inside it stays null.
				podcast.trackInfoArtist = info.artist;
				podcast.trackInfoAlbum = info.album;
				podcast.trackInfoYear = info.year;
			} else {
				// No track info found
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
		}
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// trackInfoItem is cleared only after the fields are filled, while the runnable clears it
		// first.
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
