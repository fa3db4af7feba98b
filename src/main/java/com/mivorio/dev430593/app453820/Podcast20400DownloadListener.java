package com.mivorio.dev430593.app453820;

/**
 * Download listener for one item that passes the finished result on to the podcast screen.
 */
final class Podcast20400DownloadListener implements Downloader.DownloadListener {
  final Podcast20400 podcast;
  final AudioItem item;

  Podcast20400DownloadListener(Podcast20400 paramPodcast20400, AudioItem paramAudioItem) {
    podcast = paramPodcast20400;
    item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramDownloadResult) {
    podcast.showTrackInfo(item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Keeps the stream's address in lastHtml only for codes -3 and -1. Any other code leaves lastHtml
    // unchanged.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    podcast.lastHtml = paramString;
  }
}
