/*
 * Listens to a Podcast11663 stream lookup. A StreamInfo result goes to outer.showTrackInfo with
 * the item captured at construction. The text passed with an HTTP-status or bad-page error is
 * stored in outer.lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11663DownloadListener implements Downloader.DownloadListener {

	final AudioItem item;
	final Podcast11663 outer;

	Podcast11663DownloadListener(Podcast11663 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these codes keep the stream address in lastBadHtml. Other codes are ignored
        // here.
        if (errorCode == Downloader.ERROR_HTTP_STATUS || errorCode == Downloader.ERROR_BAD_PAGE) this.outer.lastBadHtml = html;
    }
}
