/*
 * Gives one item's download result to its Podcast15895. showTrackInfo receives the stream info
 * with that item, and an ERROR_HTTP_STATUS or ERROR_BAD_PAGE error stores the page text in
 * lastBadHtml, replacing any earlier value.
 */
package com.mivorio.dev430593.app453820;

/**
 * Handles stream info for one item and passes the result back to the outer Podcast15895.
 */
final class Podcast15895DownloadListener implements Downloader.DownloadListener {
	final Podcast15895 outer;

	final AudioItem item;

	Podcast15895DownloadListener(final Podcast15895 podcast, AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only these error codes keep the stream's address in lastBadHtml. Other codes are
		// ignored.
		if (errorCode == Downloader.ERROR_HTTP_STATUS || errorCode == Downloader.ERROR_BAD_PAGE) {
			outer.lastBadHtml = badHtml;
		}
	}
}
