package com.mivorio.dev430593.app453820;

final class Podcast30615DownloadListener implements Downloader.DownloadListener {

     final Podcast30615 podcast;
     final AudioItem item;

    Podcast30615DownloadListener(final Podcast30615 activity, final AudioItem audioitem) {
        podcast = activity;
        item = audioitem;
    }

    @Override
    final public void onStreamInfo(final StreamInfo downloadresult) {
        // The download result goes directly to showTrackInfo.
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    final public void onError(final String url, final int i) {
        // Only status codes -3 and -1 record the URL. Other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastBadHtml = url;
    }
}
