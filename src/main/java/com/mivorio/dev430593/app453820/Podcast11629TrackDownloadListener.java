/*
 * Download callback bound to one track. Stream info goes to the outer screen's onTrackInfoReady
 * together with that track, and for two error codes the received source is stored in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11629TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast11629 outer;
	final AudioItem item;
	
	Podcast11629TrackDownloadListener(Podcast11629 outer, AudioItem track) {
		this.outer = outer;
		this.item = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		outer.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(String source, int statusCode) {
		// Only these codes keep the source in lastBadHtml; other codes are ignored.
		if (statusCode == Downloader.ERROR_HTTP_STATUS || statusCode == Downloader.ERROR_BAD_PAGE)
			outer.lastBadHtml = source;
	}
}
