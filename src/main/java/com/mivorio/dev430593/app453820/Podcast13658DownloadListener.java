/*
 * Carries one AudioItem back to the Podcast13658 that created it. Stream info goes to
 * showTrackInfo together with that item, and the two matching download error codes store the
 * returned page text on the podcast.
 */
package com.mivorio.dev430593.app453820;

/**
 * Download listener that shows the track info of an item.
 */
final class Podcast13658DownloadListener implements Downloader.DownloadListener {
	
	/** The podcast. */
	final Podcast13658 podcast;
	
	/** The item. */
	final AudioItem item;

	Podcast13658DownloadListener(Podcast13658 loc, AudioItem item_) {
		podcast = loc;
		item = item_;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {
		podcast.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errCode) {
		// Only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep the stream's address on the podcast. Other codes are ignored.
		if (errCode == Downloader.ERROR_HTTP_STATUS || errCode == Downloader.ERROR_BAD_PAGE) {
			// A later matching error overwrites any earlier text, and a null html is stored as
			// null.
			podcast.lastBadHtml = html;
		}
	}
}
