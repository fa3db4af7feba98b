package com.mivorio.dev430593.app453820;

/**
 * Passes downloaded track info on to the player screen and remembers the
 * stream's address for failures with status -3 or -1.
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
    public final void onError(String filter, int status) {
        // Other failure statuses are ignored. Only -3 and -1 store the stream's address on the screen.
        if (status == -3 || status == -1) {
            outer.lastBadHtml = filter;
        }
    }
}
