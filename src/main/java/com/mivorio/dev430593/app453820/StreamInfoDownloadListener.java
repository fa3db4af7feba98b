package com.mivorio.dev430593.app453820;

final class StreamInfoDownloadListener implements Downloader.DownloadListener {
	
	final Podcast13662 owner;
	final AudioItem item;
	
	StreamInfoDownloadListener(Podcast13662 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String html, int code) {
		// The stream's address is kept on the owner only for these two response codes, so it is
		// not asked again. Other errors are ignored.
		if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}
}
