package com.mivorio.dev430593.app453820;

final class TrackDownloadListener implements Downloader.DownloadListener
{
   final Podcast19466 podcast;
   final AudioItem item;
   
   TrackDownloadListener(Podcast19466 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void onDownloaded(DownloadResult result)
   {
      // Hands the finished download straight to the podcast screen.
      podcast.showTrackInfo(item, result);
   }

   @Override
   public final void onResponse(String downloadResult, int statusCode)
   {
      // Only status codes -3 and -1 keep the response body; every other code is ignored.
      if (statusCode == -3 || statusCode == -1)
      {
         podcast.lastBadHtml = downloadResult;
      }
   }
}
