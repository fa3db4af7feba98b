/*
 * Fills Podcast14199's track-info fields from a lookup result for one item, then swaps dialog 3
 * for dialog 2. With a null trackInfo the dialog still opens, showing only title and description.
 * The Shoutcast field is always emptied.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14199TrackInfoCallback implements TrackInfoCallback {
    final Podcast14199 outer;
    final AudioItem item;

    Podcast14199TrackInfoCallback(Podcast14199 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // pendingTrackItem is cleared after the fields, whereas the runnable clears it before
        // them.
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
