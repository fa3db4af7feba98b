/*
 * Shows track info on the Podcast25407 screen from one audio item's own title and description,
 * then opens dialog 2. It clears trackInfoTask as well, so the owner records no fetch as running.
 */
package com.mivorio.dev430593.app453820;

/**
 * Same result as Podcast25407TrackInfoCallback with no track info: artist, album and year are blank. Here
 * pendingTrackItem is cleared before the fields are set.
 */
final class Podcast25407ShowTrackInfoRunnable implements Runnable {
    final Podcast25407 owner;
    final AudioItem item;

    Podcast25407ShowTrackInfoRunnable(Podcast25407 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // Zero puts a freshly opened dialog at the top instead of at a scroll position left from
        // an earlier track.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
