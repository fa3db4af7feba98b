/*
 * Handles the result of a track-info lookup for one AudioItem. It removes dialog 3, clears the
 * owner's pending lookup fields, fills the owner's trackInfo fields and then shows dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class ShowTrackInfoCallback
        implements TrackInfoCallback {
    ShowTrackInfoCallback(final Podcast14200 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year alongside the
        // item's own title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    private final Podcast14200 owner;
    private final AudioItem item;
}
