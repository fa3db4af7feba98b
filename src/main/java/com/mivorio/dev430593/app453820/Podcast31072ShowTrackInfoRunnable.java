/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast. It first removes dialog 3 and clears currentTask and pendingTrackItem.
 */
package com.mivorio.dev430593.app453820;

final class Podcast31072ShowTrackInfoRunnable implements Runnable
{
	final Podcast31072 podcast;
	final AudioItem item;
	
	Podcast31072ShowTrackInfoRunnable(Podcast31072 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Each showing starts at the top.
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
