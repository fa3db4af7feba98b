/*
 * Shows track info on the Podcast26373 screen from one audio item alone and opens dialog 2. It
 * also clears the screen's infoTask and infoItem, so no lookup is recorded as under way.
 */
package com.mivorio.dev430593.app453820;

final class Podcast26373ShowTrackInfoRunnable implements Runnable {
    final Podcast26373 activity;
    final AudioItem item;

    Podcast26373ShowTrackInfoRunnable(Podcast26373 podcast, AudioItem audioItem)
    {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows track info from the item alone. Artist, album, year and Shoutcast are cleared so
        // earlier values are not shown.
        activity.removeDialog(3);
        // Both the task and the item awaiting info are cleared, because this runnable shows the
        // result itself.
        activity.infoTask = null;
        activity.infoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
