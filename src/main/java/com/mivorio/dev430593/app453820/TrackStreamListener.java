package com.mivorio.dev430593.app453820;

/**
 * Passes a finished download to the podcast's track info display and records the URL on certain
 * errors.
 */
final class TrackStreamListener implements Downloader.DownloadListener {
    final Podcast11658 podcast;
    final AudioItem item;

    TrackStreamListener(final Podcast11658 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo dr) {
        this.podcast.showTrackInfo(this.item, dr);
    }

    @Override
    public final void onError(final String url, final int eventFilter) {
        // Only these codes record the URL; other codes are ignored.
        if (eventFilter == Downloader.ERROR_HTTP_STATUS || eventFilter == Downloader.ERROR_BAD_PAGE) {
            this.podcast.lastBad7Html = url;
        }
    }

}
