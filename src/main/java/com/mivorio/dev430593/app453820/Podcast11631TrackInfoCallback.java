/*
 * Completes a track-info lookup for one item on Podcast11631. It swaps the progress dialog for
 * TRACK_INFO_DIALOG and copies the lookup result and the item's own text into the screen's
 * trackInfo fields. Podcast11631ShowTrackInfoRunnable writes the same fields when there is no
 * lookup, so both paths leave the screen in the same shape apart from artist, album and year.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11631TrackInfoCallback implements TrackInfoCallback
{
    final AudioItem         item;
    final Podcast11631      outer;
    
    Podcast11631TrackInfoCallback(final Podcast11631 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Podcast11631.TRACK_INFO_PROGRESS_DIALOG);
        // trackInfoTask is cleared as soon as the result arrives.
        outer.trackInfoTask = null;
        // Title and description always come from the item. With no track info, artist, album and
        // year become empty strings, never null.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for a plain audio item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog opens.
        outer.pendingTrackInfoItem = null;
        outer.showDialog(Podcast11631.TRACK_INFO_DIALOG);
    }
}
