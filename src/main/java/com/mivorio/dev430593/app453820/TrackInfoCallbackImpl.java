/*
 * Callback that, when track information arrives, fills the podcast screen's track-info fields from
 * the result and the audio item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
   final Podcast19466 podcast;
   final AudioItem item;

   TrackInfoCallbackImpl(Podcast19466 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      podcast.removeDialog(3);
      podcast.trackInfoTaskRef = null;
      podcast.trackInfoTitle = item.title;
      // With no info, the artist, album and year are blank, while the title and description still
      // come from the item.
      if (info != null)
      {
         podcast.trackInfoArtist = info.artist;
         podcast.trackInfoAlbum = info.album;
         podcast.trackInfoYear = info.year;
      }
      else
         {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      // The fields must be assigned before showDialog so the dialog shows this
      // track.
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.pendingAudioItem = null;
      podcast.showDialog(2);
   }
}
