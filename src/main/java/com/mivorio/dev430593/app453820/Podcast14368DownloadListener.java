/*
 * Delivers a download's result for one item to its Podcast14368 activity. Stream info goes to
 * showTrackInfo with that item, and either of two error codes stores the page text in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14368DownloadListener implements Downloader.DownloadListener {
  Podcast14368DownloadListener( Podcast14368 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo( StreamInfo streamInfo ) {
    activity.showTrackInfo( item, streamInfo );
  }

  @Override
  public final void onError( String html, int code ) {
    // Only ERROR_HTTP_STATUS and ERROR_BAD_PAGE record the stream address. Other error codes are
    // ignored and leave any earlier address in place.
    if ( code == Downloader.ERROR_HTTP_STATUS ) {
      activity.lastBadHtml = html;
    } else if ( code == Downloader.ERROR_BAD_PAGE ) {
      activity.lastBadHtml = html;
    }
  }

  /**
   * Set once in the constructor and never replaced.
   */
  final Podcast14368 activity;

  final AudioItem item;
}
