/*
 * Connects a stream-info download for one item to the Podcast20400 screen. A result goes to
 * showTrackInfo together with the item the download was started for. An error makes no result
 * call; at most it stores the passed string in the screen's lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

/**
 * Download listener for one item that passes the finished result on to the podcast screen.
 */
final class Podcast20400DownloadListener implements Downloader.DownloadListener {
  final Podcast20400 podcast;
  final AudioItem item;

  Podcast20400DownloadListener(Podcast20400 activity, AudioItem audioItem) {
    podcast = activity;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    podcast.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int code) {
    // Keeps the stream's address in lastBadHtml only for these codes. Any other code leaves lastBadHtml
    // unchanged.
    if ((code != Downloader.ERROR_HTTP_STATUS) && (code != Downloader.ERROR_BAD_PAGE))
      return;
    podcast.lastBadHtml = html;
  }
}
