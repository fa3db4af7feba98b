/*
 * Completes a track info lookup on Podcast19465. It fills the shared display fields from the item
 * and the result, clears currentTask and pendingTrackItem, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19465TrackInfoCallback
	implements TrackInfoCallback
{
	final Podcast19465 podcast;
	final AudioItem item;
	

	Podcast19465TrackInfoCallback(Podcast19465 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) 
	{
		// The loading dialog goes first. The track info dialog is shown last, after every field is
		// set.
		podcast.removeDialog(3);	// loading track info dialog
		podcast.currentTask = null;
		podcast.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty strings, not null. The Shoutcast
		// field is always cleared.
		if(trackInfo != null)	 								   	   
		{	
			podcast.trackInfoArtist = trackInfo.artist;	 		   
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}							   	   
		else
		{								   	   
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		// Description, like title, always comes from the item.
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// pendingTrackItem is cleared after the fields are set, whereas
		// Podcast19465ShowTrackInfoRunnable clears it before them.
		podcast.pendingTrackItem = null;
		podcast.showDialog(2);	// track info dialog
	}
}
