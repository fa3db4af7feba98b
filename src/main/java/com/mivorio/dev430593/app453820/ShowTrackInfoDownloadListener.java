package com.mivorio.dev430593.app453820;

final class ShowTrackInfoDownloadListener implements Downloader.DownloadListener {
    ShowTrackInfoDownloadListener(final Podcast14200 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only these two values keep the stream's address in owner.lastBadHtml; all other values are ignored.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
            owner.lastBadHtml = html;
        }
    }

    private final Podcast14200 owner;
    private final AudioItem item;
}
