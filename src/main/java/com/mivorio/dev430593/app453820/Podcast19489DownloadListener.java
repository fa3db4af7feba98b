/*
 * Hands the result of one item's stream-info download to Podcast19489. Success calls showTrackInfo
 * with the stored item. Errors are never shown to the user from here, and only two codes are
 * recorded.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19489DownloadListener implements Downloader.DownloadListener {
    final Podcast19489 podcast;
    final AudioItem audioItem;
    Podcast19489DownloadListener(Podcast19489 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }
    @Override
    public final void onStreamInfo(StreamInfo info) {
        podcast.showTrackInfo(audioItem, info);
    }
    @Override
    public final void onError(String html, int errorId) {
        // Only these error IDs keep the stream address in lastBadHtml. Other failures leave it
        // unchanged.
        if(errorId == Downloader.ERROR_HTTP_STATUS || errorId == Downloader.ERROR_BAD_PAGE) {
            podcast.lastBadHtml = html;
        }
    }
}
