/*
 * Ties one audio item to a stream-info download for Podcast19467. Success calls showTrackInfo with
 * that item. A failure with either listed code stores its html in lastBadHtml, and each such
 * failure overwrites the previous value.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19467DownloadListener implements Downloader.DownloadListener {
    final AudioItem audioItem;
    final Podcast19467 podcast;

    Podcast19467DownloadListener(Podcast19467 podcast,
                    AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only these response codes keep the stream's address. Other errors are ignored here.
        if (responseCode == Downloader.ERROR_HTTP_STATUS
                || responseCode == Downloader.ERROR_BAD_PAGE) {
            podcast.lastBadHtml = html;
        }
    }
}
