/*
 * Forwards download callbacks for one AudioItem to the Podcast30615 activity. Stream info is
 * passed on with that item to showTrackInfo, and a failed request may leave its URL in the
 * activity's lastBadHtml field.
 */
package com.mivorio.dev430593.app453820;

final class Podcast30615DownloadListener implements Downloader.DownloadListener {

     final Podcast30615 podcast;
     final AudioItem item;

    /**
     * Each listener keeps the item it was built with, so callbacks always refer to that item.
     */
    Podcast30615DownloadListener(final Podcast30615 activity, final AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    final public void onStreamInfo(final StreamInfo streamInfo) {
        // The download result goes directly to showTrackInfo.
        podcast.showTrackInfo(item, streamInfo);
    }

    @Override
    final public void onError(final String url, final int code) {
        // Only these status codes record the URL. Other codes are ignored.
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE)
            podcast.lastBadHtml = url;
    }
}
