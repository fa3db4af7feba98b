/*
 * Runnable that swaps the track loading dialog for the track info dialog, filling it only from the
 * item's own title and description and blanking artist, album, year and Shoutcast.
 */
package com.mivorio.dev430593.app453820;

final class ShowTrackInfoTask implements Runnable {
	final Podcast18259 podcast;
	final AudioItem item;
	
	ShowTrackInfoTask(Podcast18259 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
		}
	
	@Override
	public final void run() {
		// Just show title and description
		podcast.removeDialog(Podcast18259.TRACK_LOADING_DIALOG_ID);
		podcast.pendingLoadTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;

		podcast.trackInfoArtist = ""; 
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		
		// Shoutcast
		podcast.trackInfoShoutcast = "";
		
		// Description
		podcast.trackInfoDescription = item.description;

		// Resets the scroll so the new text opens at the top.
		podcast.trackInfoScrollY = 0;
				
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast18259.TRACK_INFO_DIALOG_ID);
	}
}
