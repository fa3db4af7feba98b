/*
 * Replaces dialog 3 with dialog 2 for one AudioItem on a Podcast11656 screen, filling the info
 * fields from only the item's title and description and blanking artist, album, year and the
 * Shoutcast text.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11656ShowTrackInfoRunnable implements Runnable
{

   Podcast11656ShowTrackInfoRunnable(Podcast11656 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run()
   {
      podcast.removeDialog(3);
      podcast.loadingTask = null;
      podcast.pendingItem = null;
      podcast.infoTitle = item.title;
      podcast.infoArtist = "";
      podcast.infoAlbum = "";
      podcast.infoYear = "";
      podcast.infoShoutcast = "";
      podcast.infoDescription = item.description;
      // The scroll value is reset to 0 for this item rather than kept from an earlier one.
      podcast.infoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }

   final Podcast11656 podcast;
   final AudioItem item;
}
