/*
 * Opens dialog 2 for an item when only its own title and description are available. pendingTask
 * and pendingTrack are cleared first, and artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14368ShowTrackInfoRunnable implements Runnable {
  Podcast14368ShowTrackInfoRunnable( Podcast14368 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog( 3 );
    activity.pendingTask = null;
    activity.pendingTrack = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The dialog always opens scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog( 2 );
  }

  final Podcast14368 activity;

  final AudioItem item;
}
