/*
 * Passes the result of one item's download to the Podcast15896 screen: stream info is shown as
 * track info, and page HTML from HTTP-status or bad-page errors is kept in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class StreamInfoListener implements Downloader.DownloadListener {
	final Podcast15896 podcast;
	final AudioItem item;

	StreamInfoListener(Podcast15896 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		if(code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
			podcast.lastBadHtml = html;
		}
	}
}
