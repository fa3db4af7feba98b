/*
 * Runnable that swaps dialog 3 for dialog 2 to show an item's track info without fetched data:
 * title and description come from the item, the other info fields are blanked, the scroll value
 * resets to 0, and the pending task and item are cleared.
 */
package com.mivorio.dev430593.app453820;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast11658 podcast;
    final AudioItem item;

    ShowTrackInfoRunnable(final Podcast11658 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.pendingTrackItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
