/*
 * Handles the end of a track info lookup on Podcast18813, moving the screen from dialog 3 to
 * dialog 2. It shares the display fields and the lookup state (trackInfoTask, pendingTrackItem)
 * with Podcast18813ShowTrackInfoRunnable, which takes the path without metadata.
 */
package com.mivorio.dev430593.app453820;

/**
 * Fills the track info fields from the lookup result and shows dialog 2.
 */
final class Podcast18813TrackInfoCallback implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed first so it is gone before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result blanks the metadata fields. Title and description always come from the
        // item.
        if(trackInfo != null)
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
        // Shoutcast is cleared on every call, whatever the result holds.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // pendingTrackItem is cleared only after all fields are set, just before the dialog is
        // requested.
        podcast.pendingTrackItem = null;
        podcast.showDialog(2);
    }

    final Podcast18813 podcast;
    final AudioItem item;

    Podcast18813TrackInfoCallback(final Podcast18813 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }
}
