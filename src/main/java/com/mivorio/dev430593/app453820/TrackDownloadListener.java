/*
 * Download callback tied to one AudioItem: it passes stream info to the host's showTrackInfo, and
 * keeps the html in the host's lastBadHtml only for HTTP-status or bad-page errors, ignoring all
 * other codes.
 */
package com.mivorio.dev430593.app453820;

final class TrackDownloadListener implements Downloader.DownloadListener {
    private final AudioItem item;
    private final Podcast15893 podcast;

    TrackDownloadListener(Podcast15893 host, AudioItem item) {
        podcast = host;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // remember the stream address for these error codes
        if (errorCode == Downloader.ERROR_HTTP_STATUS || errorCode == Downloader.ERROR_BAD_PAGE) {
            podcast.lastBadHtml = html;
        }
    }
}
