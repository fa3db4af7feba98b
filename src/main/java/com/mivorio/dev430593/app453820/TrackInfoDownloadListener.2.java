package com.mivorio.dev430593.app453820;

/**
 * This passes stream info for one audio item back to the podcast screen.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
    final AudioItem audioItem;
    final Podcast30879 outer;

    TrackInfoDownloadListener(Podcast30879 podcast, AudioItem audioItem)
    {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        outer.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onError(String url, int responseCode)
    {
        // Only response codes -3 and -1 record the url in lastBadHtml. All other errors are
        // ignored.
        if(responseCode == -3 || responseCode == -1)
            outer.lastBadHtml = url;
    }
}
