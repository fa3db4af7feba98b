/*
 * Opens the track info dialog for one item when no metadata is available. It writes the item's
 * title and description into the screen's shared fields and blanks the rest.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18230ShowTrackInfoRunnable
    implements Runnable
{

    final Podcast18230 podcast;
    final AudioItem item;

    Podcast18230ShowTrackInfoRunnable(Podcast18230 activity, AudioItem audioItem)
    {
        podcast = activity;
        item = audioItem;
    }

    /**
     * Without track info, only the item's title and description are filled in. Unlike
     * Podcast18230TrackInfoCallback, pendingItem is cleared here before the fields are set.
     */
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Both are cleared so the screen no longer refers to this lookup once the dialog is up.
        podcast.activeTask = null;
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        // The flag is already true when showDialog(2) requests the dialog.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
