package com.mivorio.dev430593.app453820;

final class Podcast11630DownloadListener implements Downloader.DownloadListener {
   final Podcast11630 owner;
   final AudioItem item;

   Podcast11630DownloadListener(Podcast11630 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only these error codes keep the stream's address in lastBadHtml; all other codes are
      // ignored here.
      if (errorCode == Downloader.ERROR_HTTP_STATUS || errorCode == Downloader.ERROR_BAD_PAGE) {
         this.owner.lastBadHtml = response;
      }

   }
}
