package com.mivorio.dev430593.app453820;

final class Podcast11656$17 implements Runnable
{

   Podcast11656$17(Podcast11656 podcast1, AudioItem audioitem)
   {
      podcast = podcast1;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      podcast.removeDialog(3);
      Podcast11656.access$4700(podcast);
      Podcast11656.access$4900(podcast);
      podcast.infoTitle = item.title;
      podcast.infoArtist = "";
      podcast.infoAlbum = "";
      podcast.infoYear = "";
      podcast.infoShoutcast = "";
      podcast.infoDescription = item.description;
      Podcast11656.access$4500(podcast);
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }

   final Podcast11656 podcast;
   final AudioItem item;
}
