/*
 * Connects a stream-info download for one audio item back to the Podcast25407 screen, held here as
 * owner. The item is fixed at construction, so a result is always shown for the item the download
 * was started with.
 */
package com.mivorio.dev430593.app453820;

/**
 * On success, hands the item and the StreamInfo to showTrackInfo. On failure, stores html only for
 * codes ERROR_HTTP_STATUS and ERROR_BAD_PAGE.
 */
final class Podcast25407DownloadListener implements Downloader.DownloadListener {
    final Podcast25407 owner;
    final AudioItem item;

    Podcast25407DownloadListener(Podcast25407 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
        return;
    }

    @Override
    public final void onError(String html, int code) {
        if ((code == Downloader.ERROR_HTTP_STATUS) || (code == Downloader.ERROR_BAD_PAGE)) {
            // Each matching error overwrites the previous value, so only the latest such string is
            // kept.
            this.owner.lastBadHtml = html;
        }
        return;
    }
}
