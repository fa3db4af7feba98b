/*
 * Applies a finished lookup for one item to Podcast14368's track-info fields and opens dialog 2.
 * Title and description always come from the item, so a lookup only contributes artist, album and
 * year. pendingTask is cleared at once, and pendingTrack is cleared only at the end.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14368TrackInfoCallback implements TrackInfoCallback {
  Podcast14368TrackInfoCallback( Podcast14368 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo ) {
    // Replaces dialog 3 with dialog 2. When track info is null, artist, album and year are shown
    // empty. The Shoutcast field is always cleared.
    activity.removeDialog( 3 );
    activity.pendingTask = null;
    activity.trackInfoTitle = item.title;
    if ( trackInfo != null ) {
      // Copied as is, so nulls inside a non-null trackInfo pass through.
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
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
