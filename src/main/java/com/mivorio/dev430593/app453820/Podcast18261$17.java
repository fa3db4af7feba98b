package com.mivorio.dev430593.app453820;

final class Podcast18261$17 implements Runnable {
	final Podcast18261 podcast;
	final AudioItem item;

	Podcast18261$17(Podcast18261 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		Podcast18261.access$4700(podcast);

		Podcast18261.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast18261.access$4500(podcast);

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
