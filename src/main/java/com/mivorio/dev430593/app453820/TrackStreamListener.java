/*
 * Download listener tied to one item: it hands stream info to showTrackInfo together with that
 * item, and it keeps the URL from some errors in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class TrackStreamListener implements Downloader.DownloadListener {
    final Podcast11658 podcast;
    final AudioItem item;

    TrackStreamListener(final Podcast11658 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these codes record the URL; other codes are ignored.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
            this.podcast.lastBadHtml = url;
        }
    }

}
