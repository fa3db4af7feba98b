/*
 * Hands one download's outcome back to its Podcast14429. Stream info reaches showTrackInfo with
 * the item fixed at construction, while ERROR_HTTP_STATUS and ERROR_BAD_PAGE overwrite lastBadHtml
 * with the page text.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14429DownloadListener implements Downloader.DownloadListener
{
    final Podcast14429 outer;
    final AudioItem item;

    Podcast14429DownloadListener(Podcast14429 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        outer.showTrackInfo(item, streamInfo);
    }

    /**
     * Only these error codes keep the stream address as lastBadHtml. Other codes are dropped.
     */
    @Override
    public final void onError(String html, int code)
    {
        if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE)
        {
            // A later matching error replaces the earlier text.
            outer.lastBadHtml = html;
        }
    }
}
