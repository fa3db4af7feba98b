/*
 * Shows dialog 2 for an item without fetched details. pendingTask and pendingTrackItem are cleared
 * first. The title and description then come from the item, and the other four text fields become
 * empty strings.
 */
package com.mivorio.dev430593.app453820;

final class Podcast14199ShowTrackInfoRunnable implements Runnable {
    final Podcast14199 outer;
    final AudioItem item;

    Podcast14199ShowTrackInfoRunnable(Podcast14199 podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resetting to 0 makes the dialog open at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
