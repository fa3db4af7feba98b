/*
 * Runs when a metadata lookup for one item ends on Podcast19552. It closes dialog 3 and fills the
 * shared fields: title and description from the item, artist, album and year from the result. It
 * then clears trackInfoTask and pendingTrack and opens dialog 2.
 */
package com.mivorio.dev430593.app453820;

/**
 * Replaces dialog 3 with the track info dialog 2 once metadata arrives.
 */
final class Podcast19552TrackInfoCallback implements TrackInfoCallback {

    final Podcast19552 podcast;
    final AudioItem item;

    Podcast19552TrackInfoCallback(Podcast19552 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        // The task is released as soon as the result arrives, before any field is written.
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null info still shows the dialog. Fields are blanked so nothing from the previous
        // track remains.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always empty on this path, whatever info holds.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // pendingTrack is cleared only after all fields are set.
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }
}
