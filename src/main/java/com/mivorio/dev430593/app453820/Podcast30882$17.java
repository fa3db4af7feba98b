package com.mivorio.dev430593.app453820;

final class Podcast30882$17
	implements Runnable {
	final Podcast30882 podcast;
	final AudioItem item;

	Podcast30882$17(final Podcast30882 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Shows track info using only the item's title and description. Every other field is blanked.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast30882.access$4700(podcast);
		Podcast30882.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast30882.access$4500(podcast);
		podcast.showingTrackInfo = true;
		// All fields are assigned before the dialog is shown.
		podcast.showDialog(2);
	}
}
