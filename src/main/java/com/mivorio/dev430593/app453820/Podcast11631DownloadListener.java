package com.mivorio.dev430593.app453820;

import com.mivorio.dev430593.app453820.Downloader.DownloadListener;

final class Podcast11631DownloadListener implements DownloadListener
{
    final AudioItem         item;
    final Podcast11631      outer;
    
    Podcast11631DownloadListener(final Podcast11631 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onError(final String content, final int code) {
        // Only codes -1 and -3 keep the stream address in lastBadHtml; all other codes are
        // ignored.
        switch (code) {
            case -1:
            case -3: {
                outer.lastBadHtml = content;
            }
            default: {}
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo downloadResult) {
        outer.showTrackInfo(item, downloadResult);
    }
}
