/*
 * Converts a track lookup result for one item into Podcast14429's dialog fields and opens dialog
 * 2. pendingTask is cleared as soon as the result arrives, and every field is overwritten so no
 * value from an earlier item survives. pendingTrackItem is cleared only after the fields are
 * written.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14429TrackInfoCallback implements TrackInfoCallback
{
    final Podcast14429 outer;
    final AudioItem item;

    Podcast14429TrackInfoCallback(Podcast14429 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track fields before showing dialog 2. A null trackInfo gives
     * empty strings rather than nulls. showingTrackInfo is set before showDialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            // Copied unchanged, so a null artist, album or year inside trackInfo stays null.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
