/*
 * Download callback tied to one AudioItem of the outer Podcast11631 screen. Stream info is handed
 * to showTrackInfo with that item, and for a bad page or an HTTP status error the received content
 * is kept in lastBadHtml.
 */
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
        // Only these codes keep the stream address in lastBadHtml; all other codes are
        // ignored.
        switch (code) {
            case Downloader.ERROR_BAD_PAGE:
            case Downloader.ERROR_HTTP_STATUS: {
                outer.lastBadHtml = content;
            }
            // The matched cases fall through into this empty default, so the fall-through has no
            // further effect.
            default: {}
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo downloadResult) {
        outer.showTrackInfo(item, downloadResult);
    }
}
