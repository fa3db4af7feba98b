/*
 * Reports a stream-info download for one audio item to the Podcast26373 screen. A result is passed
 * on with the stored item to showTrackInfo. An error with one of two codes leaves its string in
 * the screen's lastBadHtml, and any other code changes nothing.
 */
package com.mivorio.dev430593.app453820;

final class Podcast26373DownloadListener implements Downloader.DownloadListener {
    /**
     * The screen that owns the track-info state; both callbacks write to it and nothing else.
     */
    final Podcast26373 activity;
    final AudioItem item;

    Podcast26373DownloadListener(Podcast26373 podcast, AudioItem audioItem)
    {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The activity handles the download result together with the item this listener was made
        // for.
        activity.showTrackInfo(item, streamInfo);
    }

    /**
     * Only the most recent stream address for these codes is kept. Other codes are ignored.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Keep the stream address for these codes
        if(code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE)
            activity.lastBadHtml = html;
    }
}
