/*
 * Sends the outcome of one item's stream-info download to Podcast19488. Success goes to
 * showTrackInfo with the stored item. A failure with either listed code goes into lastBadHtml,
 * replacing any earlier value.
 */
package com.mivorio.dev430593.app453820;

/**
 * Listener for one item's stream info fetch.
 */
final class Podcast19488DownloadListener implements Downloader.DownloadListener {
    final Podcast19488 podcast;
    final AudioItem item;
	
	Podcast19488DownloadListener(Podcast19488 podcast, AudioItem item) {
		this.podcast = podcast;
        this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int httpResult) {
		// Only these results keep the stream address; other failures are ignored.
		if (httpResult == Downloader.ERROR_HTTP_STATUS || httpResult == Downloader.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = html;
		}
	}
}
