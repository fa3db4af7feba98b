package com.mivorio.dev430593.app453820;

/**
 * Passes downloaded track info on to the player screen and remembers the
 * stream's address for failures with ERROR_HTTP_STATUS or ERROR_BAD_PAGE.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Podcast11657 outer;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast11657 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo downloadResult) {
        outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String html, int status) {
        // Other failure statuses are ignored. Only these two store the stream's address on the screen.
        if (status == Downloader.ERROR_HTTP_STATUS || status == Downloader.ERROR_BAD_PAGE) {
            outer.lastBadHtml = html;
        }
    }
}
