/*
 * Used when the Podcast20400 screen has no tags to show. The run closes dialog 3, clears infoTask
 * and trackInfoItem, sets trackInfoScrollY to 0 and sets showingTrackInfo before calling
 * showDialog(2). Because it works on dialogs, it must run on the UI thread.
 */
package com.mivorio.dev430593.app453820;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is cleared.
 */
final class Podcast20400ShowTrackInfoRunnable implements Runnable {
  final Podcast20400 podcast;
  final AudioItem item;

  Podcast20400ShowTrackInfoRunnable(Podcast20400 activity, AudioItem audioItem) {
    podcast = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.infoTask = null;
    podcast.trackInfoItem = null;
    podcast.trackTitle = item.title;
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
