package com.mivorio.dev430593.app453820;

final class Podcast14368TrackInfoCallback implements TrackInfoCallback {
  Podcast14368TrackInfoCallback( Podcast14368 activity, AudioItem audioitem ) {
    this.activity = activity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackinfo ) {
    // Replaces dialog 3 with dialog 2. When track info is null, artist, album and year are shown
    // empty. The Shoutcast field is always cleared.
    activity.removeDialog( 3 );
    activity.pendingTask = null;
    activity.trackInfoTitle = item.title;
    if ( trackinfo != null ) {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrack = null;
    activity.showDialog( 2 );
  }

  final Podcast14368 activity;

  final AudioItem item;
}
