/*
 * Passes a stream status result for one item straight to Podcast30631.showTrackInfo. On an HTTP
 * status or bad page error it also stores the value sent with the error in the screen's
 * lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

// Receives the track info download result for an audio item
final class Podcast30631DownloadListener implements Downloader.DownloadListener {
    final Podcast30631 podcast;
    final com.mivorio.dev430593.app453820.AudioItem item;
    
    Podcast30631DownloadListener(Podcast30631 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The result is passed on unchanged.
        podcast.showTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(String html, int errorType) {
        // Only these error types keep the stream's address; other errors are ignored.
        if(errorType == Downloader.ERROR_HTTP_STATUS
                || errorType == Downloader.ERROR_BAD_PAGE) {
            // StreamInfoTask calls onError before onStreamInfo, so with that task this is already
            // set when showTrackInfo runs.
            podcast.lastBadHtml = html;
        }
    }
}
