/*
 * Shows track info for the Podcast21818 screen using only one audio item's title and description,
 * then opens dialog 2. Before that it clears currentTrackTask and pendingTrackItem, so no fetch is
 * recorded as running.
 */
package com.mivorio.dev430593.app453820;

final class Podcast21818ShowTrackInfoRunnable
        implements Runnable {

    final Podcast21818 podcast;
    final AudioItem item;

    Podcast21818ShowTrackInfoRunnable(Podcast21818 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows track info taken from the item alone. Artist, album, year and shoutcast are all blank.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Cleared together with pendingTrackItem, because the info is now on screen and no task
        // result is awaited.
        podcast.currentTrackTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
