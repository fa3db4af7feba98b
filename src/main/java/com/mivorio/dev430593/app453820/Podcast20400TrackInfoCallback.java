package com.mivorio.dev430593.app453820;

final class Podcast20400TrackInfoCallback implements TrackInfoCallback {
  final Podcast20400 podcast;
  final AudioItem item;

  Podcast20400TrackInfoCallback(Podcast20400 paramPodcast20400, AudioItem paramAudioItem) {
    podcast = paramPodcast20400;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Closes dialog 3 before the track details are shown in dialog 2.
    podcast.removeDialog(3);
    podcast.infoTask = null;
    podcast.trackTitle = item.title;
    if (paramTrackInfo != null) {
      podcast.trackArtist = paramTrackInfo.artist;
      podcast.trackAlbum = paramTrackInfo.album;
      podcast.trackYear = paramTrackInfo.year;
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
