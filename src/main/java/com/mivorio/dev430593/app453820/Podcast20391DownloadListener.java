/*
 * Forwards one item's stream-info download to Podcast20391. Success calls showTrackInfo with the
 * stored item. Only the two listed error codes store html in owner.lastBadHtml, and other errors
 * are ignored.
 */
package com.mivorio.dev430593.app453820;

final class Podcast20391DownloadListener implements Downloader.DownloadListener {
	final Podcast20391 owner;
	final AudioItem item;

	Podcast20391DownloadListener(Podcast20391 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == Downloader.ERROR_HTTP_STATUS || errorCode == Downloader.ERROR_BAD_PAGE)
			owner.lastBadHtml = html;
	}
}
