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
		// The stream address is kept only for error ids -3 and -1. All other errors are ignored.
		if (errorId == -3
			|| errorId == -1) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}
}
