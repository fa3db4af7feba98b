/*
 * Applies a lookup result for one item to Podcast15308's track fields, then replaces dialog 3 with
 * dialog 2. pendingTask is cleared first and pendingItem last, after the fields, which is the
 * reverse of the runnable's order for pendingItem.
 */
package com.mivorio.dev430593.app453820;

final class Podcast15308TrackInfoCallback
	implements TrackInfoCallback
{

	final Podcast15308 podcast;
	final AudioItem item;

	Podcast15308TrackInfoCallback(Podcast15308 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.trackTitle = item.title;
		// Without track info, artist, album and year are blanked. The shoutcast field is cleared
		// in both cases.
		if (trackInfo != null)
		{
			// Copied as is, so nulls inside a non-null trackInfo remain.
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else
		{
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.scrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		// All fields are set before this call, so dialog 2 shows this item.
		podcast.showDialog(2);
	}
}
