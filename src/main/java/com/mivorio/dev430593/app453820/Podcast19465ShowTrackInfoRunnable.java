/*
 * Opens Podcast19465's track info dialog without metadata. It uses the item's title and
 * description and clears currentTask and pendingTrackItem first.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19465ShowTrackInfoRunnable
	implements Runnable
{
	final Podcast19465 podcast;
	final AudioItem item;
	

	Podcast19465ShowTrackInfoRunnable(Podcast19465 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void run() 
	{
		// Same display path without track info: only title and description are filled, and the
		// other fields are cleared.
		podcast.removeDialog(3);	// loading track info dialog
		podcast.currentTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Scroll resets to the top, so the new text starts at its first line.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);	// track info dialog
	}
}
