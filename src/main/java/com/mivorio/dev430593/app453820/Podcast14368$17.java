package com.mivorio.dev430593.app453820;

final class Podcast14368$17 implements Runnable {
  Podcast14368$17( Podcast14368 activity, AudioItem audioitem ) {
    this.activity = activity;
    item = audioitem;
  }

  @Override
  public final void run() {
    activity.removeDialog( 3 );
    Podcast14368.access$4700( activity );
    Podcast14368.access$4900( activity );
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Podcast14368.access$4500( activity );
    activity.showingTrackInfo = true;
    activity.showDialog( 2 );
  }

  final Podcast14368 activity;

  final AudioItem item;
}
