/*
 * Finishes a metadata lookup on Podcast19467 and then shows dialog 2. The item's title and
 * description and the result's artist, album and year go into the shared fields first.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19467TrackInfoCallback implements TrackInfoCallback {
    final Podcast19467 podcast;
    final AudioItem audioItem;

    Podcast19467TrackInfoCallback(Podcast19467 podcast, AudioItem item) {
        this.podcast = podcast;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old contents cleared before dialog 2 is filled and shown.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;

        podcast.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with those three fields empty rather than null.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is always blanked on this path.
        podcast.trackInfoShoutcast = "";

        podcast.trackInfoDescription = audioItem.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }
}
