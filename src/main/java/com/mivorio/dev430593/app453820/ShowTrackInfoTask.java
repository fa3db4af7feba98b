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
		podcast.removeDialog(3);
		Podcast18259.resetTrackInfo(podcast);
		Podcast18259.clearTrackInfoFields(podcast);
		podcast.trackInfoTitle = item.title;

		podcast.trackInfoArtist = ""; 
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		
		// Shoutcast
		podcast.trackInfoShoutcast = "";
		
		// Description
		podcast.trackInfoDescription = item.description;

		Podcast18259.prepareTrackInfoView(podcast);
				
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
