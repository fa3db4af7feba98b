/*
 * Opens Podcast18813's track info dialog from the item alone. It clears the lookup state, writes
 * the item's title and description, and blanks artist, album, year and Shoutcast.
 */
package com.mivorio.dev430593.app453820;

/**
 * Shows track info for the item with every metadata field blank.
 */
final class Podcast18813ShowTrackInfoRunnable implements Runnable
{
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // With trackInfoTask cleared first, the screen holds no task for this lookup by the time
        // the dialog shows.
        podcast.trackInfoTask = null;
        // The pending item is cleared before the fields are filled; the scroll offset is reset
        // afterwards.
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), as on the callback path.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast18813 podcast;
    final AudioItem item;

    Podcast18813ShowTrackInfoRunnable(final Podcast18813 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }
}
