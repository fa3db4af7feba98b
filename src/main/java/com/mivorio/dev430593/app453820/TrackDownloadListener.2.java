package com.mivorio.dev430593.app453820;

final class TrackDownloadListener implements StreamInfoTask.Listener {
	final Podcast18259 podcast;
	final AudioItem item;

	TrackDownloadListener(Podcast18259 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
		}
	
	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		Podcast18259.showTrackInfo(podcast, item, streamInfo);
	}

	@Override
	public final void onError(String rawText, int error) {
		// Only codes -3 and -1 keep the raw text; other errors are dropped.
		if (error == -3 
			|| error == -1) {
			podcast.lastBadHtml = rawText;
			}
	}
}
