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
		// Only error codes -3 and -1 keep the stream address in lastBadHtml; other codes are ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
