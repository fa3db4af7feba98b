/*
 * Receives the tag lookup result for one item on the Podcast31072 screen and shows it in dialog 2
 * together with the item's own title and description. Dialog 3 and currentTask are dropped first,
 * and pendingTrackItem is cleared just before the dialog is shown.
 */
package com.mivorio.dev430593.app453820;

final class Podcast31072TrackInfoCallback implements TrackInfoCallback
{
	final Podcast31072 podcast;
	final AudioItem item;
	
	Podcast31072TrackInfoCallback(Podcast31072 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;

		podcast.trackInfoTitle = item.title;
		// Missing info blanks the fields, so values from a previously shown track do not remain.
		if (info != null)
		{
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Blank whether or not info was found.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Fields are filled before the dialog is reset to the top and shown, so it shows the
		// new track.
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.pendingTrackItem = null;
		podcast.showDialog(2);
	}
}
