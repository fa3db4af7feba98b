/*
 * Callback that, once track info arrives, removes dialog 3, clears the task and pending item,
 * fills the info fields and opens dialog 2. Title and description always come from the item, and
 * the shoutcast field is always blank.
 */
package com.mivorio.dev430593.app453820;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Podcast11658 podcast;
    final AudioItem item;

    TrackInfoLoadedCallback(final Podcast11658 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackItem = null;
        this.podcast.showDialog(2);
    }
}
