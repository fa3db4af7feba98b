/*
 * Reports the outcome of a stream-info download for one audio item to the Podcast20403 screen. A
 * result goes to the screen's showTrackInfo together with the item stored here, and an error may
 * record the string it brings in the screen's lastBadHtml field.
 */
package com.mivorio.dev430593.app453820;

final class Podcast20403DownloadListener
        implements Downloader.DownloadListener {

    final Podcast20403 podcast;
    final AudioItem item;

    Podcast20403DownloadListener(Podcast20403 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    /**
     * Only these codes keep the stream's address in lastBadHtml; other codes are ignored.
     */
    @Override
    public final void onError(String html, int code) {
        // Remember the stream for these result codes.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
            // A later error with one of these codes overwrites the value kept from an earlier one.
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes on the item captured at construction, not any current selection.
        podcast.showTrackInfo(item, streamInfo);
    }
}
