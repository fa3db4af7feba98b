/*
 * Returns one item's stream-info download to Podcast18261. Success goes to showTrackInfo with the
 * stored item. Only the two listed error codes record html in lastBadHtml, and other errors are
 * dropped.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18261DownloadListener implements Downloader.DownloadListener {
	final Podcast18261 podcast;
	final AudioItem item;

	Podcast18261DownloadListener(Podcast18261 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == Downloader.ERROR_HTTP_STATUS || status == Downloader.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = html;
		}
	}
}
