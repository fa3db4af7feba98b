/*
 * Opens Podcast19552's track info dialog for an item. It clears trackInfoTask and pendingTrack and
 * writes only the item's title and description into the shared display fields.
 */
package com.mivorio.dev430593.app453820;

/**
 * Shows the track info dialog with only title and description, without any metadata lookup.
 */
final class Podcast19552ShowTrackInfoRunnable implements Runnable {

    final Podcast19552 podcast;
    final AudioItem item;

    Podcast19552ShowTrackInfoRunnable(Podcast19552 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // The pending track is cleared before the fields are filled here, whereas Podcast19552TrackInfoCallback
        // clears it after resetting the scroll offset.
        podcast.pendingTrack = null;
        podcast.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast become empty strings, so nothing from a previous track
        // remains.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
