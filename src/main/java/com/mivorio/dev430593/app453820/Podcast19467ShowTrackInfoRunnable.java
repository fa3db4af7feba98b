/*
 * Opens Podcast19467's track info dialog using only the item's title and description.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19467ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Podcast19467 podcast;

    Podcast19467ShowTrackInfoRunnable(Podcast19467 podcast, AudioItem item) {
        this.podcast = podcast;
        audioItem = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // trackInfoTask and pendingTrack are cleared before the fields are written, which detaches
        // the screen from this lookup.
        podcast.trackInfoTask = null;
        podcast.pendingTrack = null;
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
