/*
 * Links one download request for a single audio item back to its Podcast18230 screen. A successful
 * result goes to showTrackInfo together with the stored item. An error with either of two codes
 * only records its html text in lastBadHtml, and nothing else happens.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18230DownloadListener
    implements Downloader.DownloadListener
{

    /**
     * This listener reads from the screen's shared state and writes only its lastBadHtml field.
     */
    final Podcast18230 podcast;
    final AudioItem item;

    Podcast18230DownloadListener(Podcast18230 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }

    /**
     * This forwards the result together with the item this listener was created for.
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        podcast.showTrackInfo(item, streamInfo);
    }

    /**
     * Only the latest such address is kept, since each one overwrites the last in
     * podcast.lastBadHtml.
     */
    @Override
    public final void onError(String html, int code)
    {
        // Keep the stream address reported with these status codes
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE)
        {
            podcast.lastBadHtml = html;
        }
    }
}
