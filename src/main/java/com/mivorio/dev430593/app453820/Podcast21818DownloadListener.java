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
     * For reasons -1 and -3 the stream address is kept in lastBadHtml. Every other reason is
     * ignored.
     */
    @Override
    public final void onError(String html, int reason) {
        switch (reason) {
            case -1:
            case -3:
                podcast.lastBadHtml = html;
                break;

            case -2:
            default:
                break;
        }
    }
}
