package com.mivorio.dev430593.app453820;

final class Podcast14199DownloadListener implements Downloader.DownloadListener {
    final Podcast14199 outer;
    final AudioItem item;

    Podcast14199DownloadListener(Podcast14199 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the stream's address in lastBadHtml. Other failure codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
