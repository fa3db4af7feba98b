package com.mivorio.dev430593.app453820;

/**
 * On success, hands the item and the StreamInfo to showTrackInfo. On failure, stores p1 only for
 * codes -3 and -1.
 */
final class Podcast25407DownloadListener implements Downloader.DownloadListener {
    final Podcast25407 owner;
    final AudioItem item;

    Podcast25407DownloadListener(Podcast25407 p1, AudioItem p2)
    {
        this.owner = p1;
        this.item = p2;
    }

    @Override
    public final void onStreamInfo(StreamInfo p1) {
        this.owner.showTrackInfo(this.item, p1);
        return;
    }

    @Override
    public final void onError(String p1, int p2) {
        if ((p2 == -3) || (p2 == -1)) {
            this.owner.lastBadHtml = p1;
        }
        return;
    }
}
