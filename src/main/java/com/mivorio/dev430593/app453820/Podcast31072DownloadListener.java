/*
 * Forwards the stream status for one item to Podcast31072.showTrackInfo. On an HTTP status or bad
 * page error it stores the value sent with the error in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast31072DownloadListener implements Downloader.DownloadListener {
	final Podcast31072 podcast;
	final AudioItem item;

	Podcast31072DownloadListener(Podcast31072 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorHtml, int responseCode) {
		// Only these response codes keep the stream's address. Other errors are ignored here.
		if (responseCode == Downloader.ERROR_HTTP_STATUS || responseCode == Downloader.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = errorHtml;
		}
	}
}
