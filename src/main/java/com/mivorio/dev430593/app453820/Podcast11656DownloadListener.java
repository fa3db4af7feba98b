/*
 * Forwards a downloader's results for one item to its Podcast11656 screen. Stream info goes to
 * showTrackInfo with that item, and for a bad page or HTTP status failure the response is stored
 * in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

/**
 * Download listener tied to one podcast screen and one audio item.
 */
final class Podcast11656DownloadListener implements Downloader.DownloadListener
{

   Podcast11656DownloadListener(Podcast11656 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo stream)
   {
      // Passes the received stream info on together with the item this listener was made for.
      podcast.showTrackInfo(item, stream);
   }

   @Override
   public final void onError(String response, int error)
   {
      // Keep the stream address for these error codes
      if (error == Downloader.ERROR_HTTP_STATUS || error == Downloader.ERROR_BAD_PAGE)
      {
         // Other error codes leave lastBadHtml as it was.
         podcast.lastBadHtml = response;
      }
   }

   /**
    * Both references are set once in the constructor and never change, so every callback reports
    * for the same item.
    */
   final Podcast11656 podcast;
   final AudioItem item;
}
