/*
 * Receives fetched track info for an item, closes the progress dialog, fills the screen's
 * track-info fields from the info and the item, and opens the track-info dialog.
 */
package com.mivorio.dev430593.app453820;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Podcast11657 outer;
    final AudioItem item;

    TrackInfoReadyCallback(Podcast11657 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // 3: getting-track-info dialog, 2: track info dialog
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, only with empty artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The stream field is always blanked here and the description always comes from the item,
        // not from the fetched info.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The scroll position is reset so each newly shown dialog starts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
