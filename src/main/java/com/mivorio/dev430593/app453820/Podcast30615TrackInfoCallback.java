/*
 * Fills the Podcast30615 screen's trackInfo fields for one audio item from a finished lookup, then
 * shows dialog 2. The title and description always come from the item. Artist, album and year come
 * from the result when there is one.
 */
package com.mivorio.dev430593.app453820;

final class Podcast30615TrackInfoCallback implements TrackInfoCallback {

     final Podcast30615 podcast;
     final AudioItem item;

    Podcast30615TrackInfoCallback(final Podcast30615 activity, final AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        // The finished task is let go first, so cancelling can no longer reach it.
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result blanks all three, so no artist, album or year from an earlier track is
        // left behind.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The dialog starts at its top. The pending item is cleared only after every field is set,
        // unlike the fallback in Podcast30615ShowTrackInfoRunnable.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
