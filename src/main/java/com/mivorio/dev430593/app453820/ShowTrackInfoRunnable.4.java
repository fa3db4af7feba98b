package com.mivorio.dev430593.app453820;

final class ShowTrackInfoRunnable implements Runnable
{
   final Podcast19466 podcast;
   final AudioItem item;
   
   ShowTrackInfoRunnable(Podcast19466 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      // Shows only what the item carries, without a lookup. Artist, album, year and shoutcast are
      // always blank.
      podcast.removeDialog(3);
      podcast.stopTrackInfoLoading();
      podcast.refreshTrackInfoDialog();
      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.updateTrackInfo();
      // The flag is set before showDialog so the dialog is treated as showing track info.
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
