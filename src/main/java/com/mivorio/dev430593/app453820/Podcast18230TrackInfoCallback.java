/*
 * Receives the track metadata for one item and moves Podcast18230 from dialog 3 to dialog 2. Title
 * and description come from the item, and artist, album and year come from the result. These go
 * into the screen's shared fields, and then activeTask and pendingItem are cleared.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18230TrackInfoCallback
    implements TrackInfoCallback
{

    final Podcast18230 podcast;
    final AudioItem item;

    Podcast18230TrackInfoCallback(Podcast18230 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Title and description come from the item,
     * while artist, album and year come from trackInfo, or are empty when trackInfo is null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.activeTask = null;
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is emptied on every call, so no earlier value shows on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The new info opens scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // pendingItem is cleared only after every display field is set, just before the dialog
        // opens.
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }
}
