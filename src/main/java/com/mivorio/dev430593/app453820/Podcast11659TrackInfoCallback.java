/*
 * Completion callback of a Podcast11659 track-info lookup for the AudioItem captured at
 * construction. It clears trackInfoTask and copies artist, album and year from the TrackInfo when
 * there is one. It also blanks the Shoutcast text, resets the scroll to 0 and sets
 * showingTrackInfo.
 */
package com.mivorio.dev430593.app453820;

/**
 * Replaces dialog 3 with dialog 2, showing the item's title and description.
 */
final class Podcast11659TrackInfoCallback
	implements TrackInfoCallback
{
	Podcast11659TrackInfoCallback(Podcast11659 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else
		{
			// A null trackInfo leaves artist, album and year as empty strings rather than null.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// pendingTrackItem is cleared last, just before showDialog(2), once every field the dialog
		// reads has been set.
		podcast.pendingTrackItem = null;
		podcast.showDialog(2);
	}

	final Podcast11659 podcast;
	final AudioItem item;
}
