/*
 * Turns one item's tag lookup result into the Podcast20400 track info fields, then closes dialog 3
 * and shows dialog 2. Title and description always come from the item and shoutcast is always
 * empty; artist, album and year come from the result, or are empty when it is null. Afterwards
 * infoTask and trackInfoItem are null and the scroll position is 0.
 */
package com.mivorio.dev430593.app453820;

final class Podcast20400TrackInfoCallback implements TrackInfoCallback {
  final Podcast20400 podcast;
  final AudioItem item;

  Podcast20400TrackInfoCallback(Podcast20400 activity, AudioItem audioItem) {
    podcast = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes dialog 3 before the track details are shown in dialog 2.
    podcast.removeDialog(3);
    podcast.infoTask = null;
    podcast.trackTitle = item.title;
    if (trackInfo != null) {
      podcast.trackArtist = trackInfo.artist;
      podcast.trackAlbum = trackInfo.album;
      podcast.trackYear = trackInfo.year;
    } else {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.trackInfoItem = null;
    podcast.showDialog(2);
  }
}
