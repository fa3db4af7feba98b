/*
 * Hands the stream status for one item to Podcast30882.showTrackInfo, and keeps the value sent
 * with an HTTP status or bad page error in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

/**
 * Handles the stream-info download result for one item.
 */
final class Podcast30882DownloadListener
	implements Downloader.DownloadListener {
	final Podcast30882 podcast;
	final AudioItem item;

	Podcast30882DownloadListener(final Podcast30882 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int errorId) {
		// The stream address is kept only for these error ids. All other errors are ignored.
		if (errorId == Downloader.ERROR_HTTP_STATUS
			|| errorId == Downloader.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		// With StreamInfoTask this also runs after an error, and then receives StreamInfo.empty().
		podcast.showTrackInfo(item, streamInfo);
	}
}
