/*
 * Opens Podcast19489's track info dialog for an item without metadata, replacing dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19489ShowTrackInfoRunnable implements Runnable {
    final Podcast19489 podcast;
    final AudioItem audioItem;
    Podcast19489ShowTrackInfoRunnable(Podcast19489 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }
    @Override
    public final void run() {
        // Shows the dialog with just the item's title and description and every other field empty.
        // The pending item is cleared before the fields are filled.
        podcast.removeDialog(3);
        // infoLoadTask is dropped so the screen no longer refers to this lookup.
        podcast.infoLoadTask = null;
        podcast.pendingInfoItem = null;
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        // Scroll resets to the top, and showingTrackInfo is set before showDialog(2) is called.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
