/*
 * Runs on a Podcast11659 screen for one AudioItem. It closes dialog 3, clears trackInfoTask and
 * pendingTrackItem, blanks the Shoutcast text and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev430593.app453820;

/**
 * Shows dialog 2 with only the item's title and description; artist, album and year stay blank.
 */
final class Podcast11659ShowTrackInfoRunnable
	implements Runnable
{
	Podcast11659ShowTrackInfoRunnable(Podcast11659 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Reset to 0 so a scroll position left from an earlier item is not reused.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast11659 podcast;
	final AudioItem item;
}
