package com.mivorio.dev430593.app453820;

final class TrackLoadListener implements Downloader.DownloadListener {

	final Podcast13660 outer;
	final AudioItem item;

	TrackLoadListener(Podcast13660 pActivity, AudioItem pItem) {
		this.outer = pActivity;
		this.item = pItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP_STATUS keep the stream's address on the activity. Every other code is ignored.
		switch (code) {
		case Downloader.ERROR_HTTP_STATUS:
		case Downloader.ERROR_BAD_PAGE:
			this.outer.lastBadHtml = html;
			return;
		default:
		}
	}
}
