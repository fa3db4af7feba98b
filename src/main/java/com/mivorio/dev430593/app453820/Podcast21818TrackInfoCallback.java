/*
 * Turns a tag lookup result for one audio item into the Podcast21818 screen's track-info fields
 * and opens dialog 2. It removes dialog 3, clears currentTrackTask and pendingTrackItem, and fills
 * every field before showDialog, so the dialog never opens with a mix of old and new values.
 */
package com.mivorio.dev430593.app453820;

final class Podcast21818TrackInfoCallback
        implements TrackInfoCallback {
    final Podcast21818 podcast;
    final AudioItem item;

    Podcast21818TrackInfoCallback(Podcast21818 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * A null trackInfo still opens the dialog, with artist, album and year blank. Title and
     * description always come from the item, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        // Cleared first, so the screen no longer treats the lookup as running once its result is
        // being shown.
        podcast.currentTrackTask = null;
        podcast.trackInfoTitle = item.title;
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
        // A new result opens the dialog at the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Cleared just before the dialog opens; from then on no item is recorded as awaiting info.
        podcast.pendingTrackItem = null;
        podcast.showDialog(2);
    }
}
