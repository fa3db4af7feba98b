/*
 * Takes the result of a track-info lookup for the AudioItem captured at construction and shows it
 * on the Podcast11656 screen. Dialog 3 is removed and loadingTask cleared. The title and
 * description come from the item, and artist, album and year come from the TrackInfo when one is
 * given. Then showingTrackInfo is set, pendingItem cleared and dialog 2 shown.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11656TrackInfoCallback implements TrackInfoCallback
{

   Podcast11656TrackInfoCallback(Podcast11656 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      podcast.removeDialog(3);
      podcast.loadingTask = null;
      podcast.infoTitle = item.title;
      if (trackInfo != null)
      {
         podcast.infoArtist = trackInfo.artist;
         podcast.infoAlbum = trackInfo.album;
         podcast.infoYear = trackInfo.year;
      } else
      {
         // Cleared rather than kept, so values from an earlier item never show with this one.
         podcast.infoArtist = "";
         podcast.infoAlbum = "";
         podcast.infoYear = "";
      }
      // The Shoutcast text is always blank on this path, whatever the TrackInfo holds.
      podcast.infoShoutcast = "";
      podcast.infoDescription = item.description;
      podcast.infoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.pendingItem = null;
      podcast.showDialog(2);
   }

   final Podcast11656 podcast;
   final AudioItem item;
}
