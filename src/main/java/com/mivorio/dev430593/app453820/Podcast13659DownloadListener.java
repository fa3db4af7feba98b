/*
 * Routes one download's outcome back to its Podcast13659. Stream info goes to showTrackInfo paired
 * with the item given at construction, while ERROR_HTTP_STATUS and ERROR_BAD_PAGE leave the page
 * text in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast13659DownloadListener implements Downloader.DownloadListener {
	final /* synthetic */ Podcast13659 owner;
	final /* synthetic */ AudioItem item;

	Podcast13659DownloadListener(final Podcast13659 podcast, final AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep the stream address in lastBadHtml; other codes are ignored.
		if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
			this.owner.lastBadHtml = html;
		}
	}
}
