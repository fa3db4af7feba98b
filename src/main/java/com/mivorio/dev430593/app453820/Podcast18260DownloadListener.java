/*
 * Routes one item's stream-info download back to Podcast18260. Success calls showTrackInfo with
 * the stored item, and a failure with either listed code leaves its html in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

/**
 * Receives the stream-info result for one item and passes it to the podcast screen.
 */
final class Podcast18260DownloadListener
  implements Downloader.DownloadListener
{
  final Podcast18260 podcast;
  final AudioItem item;
  
  Podcast18260DownloadListener(Podcast18260 podcast, AudioItem item)
  {
    this.podcast = podcast;
	this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
	this.podcast.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String errorHtml, int code)
  {
    // Only these codes store the stream's address. Any other code is ignored.
    if ((code == Downloader.ERROR_HTTP_STATUS) || (code == Downloader.ERROR_BAD_PAGE)) {
      // A later matching error overwrites the earlier value.
      this.podcast.lastBadHtml = errorHtml;
    }
  }
}
