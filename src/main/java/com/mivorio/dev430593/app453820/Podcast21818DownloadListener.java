/*
 * Reports the outcome of a stream-info download for one audio item to the Podcast21818 screen. On
 * success the stored item and the StreamInfo go to showTrackInfo. On an error the reason code
 * decides whether the given string is kept in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast21818DownloadListener
        implements Downloader.DownloadListener {
    final Podcast21818 podcast;
    final AudioItem item;

    Podcast21818DownloadListener(Podcast21818 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    /**
     * For these reasons the stream address is kept in lastBadHtml. Every other reason is
     * ignored.
     */
    @Override
    public final void onError(String html, int reason) {
        switch (reason) {
            case Downloader.ERROR_BAD_PAGE:
            case Downloader.ERROR_HTTP_STATUS:
                podcast.lastBadHtml = html;
                break;

            // A connection error takes the same path as any unknown reason, so nothing is stored
            // for it.
            case Downloader.ERROR_CONNECTION:
            default:
                break;
        }
    }
}
