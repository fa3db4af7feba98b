package com.mivorio.dev430593.app453820;

final class StreamInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast15894 podcast;
    final AudioItem item;

    StreamInfoDownloadListener(Podcast15894 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Podcast15894.showTrackInfoDialog(podcast, item, streamInfo);
    }

    @Override
    public final void onDownloadResult(String result, int status) {
        // Only statuses -3 and -1 keep the returned text in lastBadHtml; other results are
        // ignored.
        if (status == -3 || status == -1) {
            podcast.lastBadHtml = result;
        }
    }
}
