/*
 * Opens Podcast15308's dialog 2 for an item with no fetched details after clearing pendingTask and
 * pendingItem. Title and description come from the item, and the other four fields are blanked.
 */
package com.mivorio.dev430593.app453820;

final class Podcast15308ShowTrackInfoRunnable
	implements Runnable
{

	final Podcast15308 podcast;
	final AudioItem item;

	Podcast15308ShowTrackInfoRunnable(Podcast15308 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		// No lookup result is available here, so only the item's title and description are filled.
		podcast.pendingItem = null;
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		// Resets the scroll so the dialog opens at the top.
		podcast.scrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
