/*
 * Delivers one item's stream-info download to Podcast18813. Success calls showTrackInfo with the
 * item given to the constructor. An error stores its html in lastBadHtml only for the two listed
 * codes, so a later matching error replaces an earlier one.
 */
package com.mivorio.dev430593.app453820;

/**
 * Forwards a fetched stream to the track info display.
 */
final class Podcast18813DownloadListener implements Downloader.DownloadListener
{
    @Override
    public final void onStreamInfo(StreamInfo stream)
    {
        podcast.showTrackInfo(item, stream);
    }

    @Override
    public final void onError(String html, int result)
    {
        // Only these results keep the stream address; all other error codes are dropped.
        if(result == Downloader.ERROR_HTTP_STATUS || result == Downloader.ERROR_BAD_PAGE)
        {
            podcast.lastBadHtml = html;
            return;
        } else
        {
            return;
        }
    }

    final Podcast18813 podcast;
    final AudioItem item;

    Podcast18813DownloadListener(Podcast18813 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }
}
