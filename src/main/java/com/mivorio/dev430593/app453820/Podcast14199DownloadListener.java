/*
 * Links one item's download to its Podcast14199. A StreamInfo result is passed on to showTrackInfo
 * with that item, and only ERROR_HTTP_STATUS and ERROR_BAD_PAGE store the returned page text.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14199DownloadListener implements Downloader.DownloadListener {
    final Podcast14199 outer;
    final AudioItem item;

    Podcast14199DownloadListener(Podcast14199 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep the stream's address in lastBadHtml. Other
        // failure codes are ignored.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
            this.outer.lastBadHtml = html;
        }
    }
}
