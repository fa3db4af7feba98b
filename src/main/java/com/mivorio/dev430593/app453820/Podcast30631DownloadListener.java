package com.mivorio.dev430593.app453820;

// Receives the track info download result for an audio item
final class Podcast30631DownloadListener implements Downloader.DownloadListener {
    final Podcast30631 podcast;
    final com.mivorio.dev430593.app453820.AudioItem item;
    
    Podcast30631DownloadListener(Podcast30631 podcast, AudioItem AudioItem) {
        this.podcast = podcast;
        this.item = AudioItem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The result is passed on unchanged.
        podcast.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the stream's address; other errors are ignored.
        if(errorType == -3
                || errorType == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
