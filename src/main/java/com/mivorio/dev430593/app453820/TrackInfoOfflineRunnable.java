/*
 * Opens the track-info dialog using only the item's own title and description, with artist, album,
 * year and stream fields left blank, after closing the progress dialog.
 */
package com.mivorio.dev430593.app453820;

final class TrackInfoOfflineRunnable implements Runnable {

    final Podcast11657 outer;
    final AudioItem item;

    TrackInfoOfflineRunnable(Podcast11657 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: getting-track-info dialog, 2: track info dialog
        outer.removeDialog(3);
        // Clearing the task and the pending item marks the request as finished.
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
