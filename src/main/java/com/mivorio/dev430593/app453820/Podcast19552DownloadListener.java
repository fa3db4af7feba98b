/*
 * Reports one track's stream-info download to Podcast19552. A result goes to showTrackInfo with
 * the item from the constructor. A failure with either listed code writes its html to lastBadHtml,
 * each such failure replacing the last.
 */
package com.mivorio.dev430593.app453820;

/**
 * Receives stream info for one track and hands it to the podcast screen.
 */
final class Podcast19552DownloadListener implements Downloader.DownloadListener {

    final Podcast19552 podcast;
    final AudioItem item;

    Podcast19552DownloadListener(Podcast19552 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these codes keep the stream address; other errors are dropped without any
        // message.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
            podcast.lastBadHtml = html;
        }
    }
}
