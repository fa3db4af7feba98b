/*
 * Receives the tag result for one audio item and turns it into the Podcast20403 screen's
 * track-info state. The item fixed at construction supplies title and description, the TrackInfo
 * supplies artist, album and year, and the screen's task and pending item are cleared before
 * dialog 2 opens.
 */
package com.mivorio.dev430593.app453820;

final class Podcast20403TrackInfoCallback
        implements TrackInfoCallback {

    final Podcast20403 podcast;
    final AudioItem item;

    Podcast20403TrackInfoCallback(Podcast20403 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. All fields are filled and the scroll reset before
        // showDialog(2), so the dialog opens with current values.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the previous track's values are not
        // shown with this one.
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
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Cleared so the screen no longer records this item as waiting for its info.
        podcast.pendingTrackItem = null;
        podcast.showDialog(2);
    }
}
