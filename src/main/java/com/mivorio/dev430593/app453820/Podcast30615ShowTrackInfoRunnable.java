/*
 * Closes dialog 3, clears the pending track-info task and item, fills the activity's track-info
 * fields from the item, and opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev430593.app453820;

final class Podcast30615ShowTrackInfoRunnable implements Runnable {
    
    final Podcast30615 podcast;
    final AudioItem item;

    Podcast30615ShowTrackInfoRunnable(final Podcast30615 activity, final AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    final public void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // The pending item is cleared here, before the fields are filled.
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // Only title and description come from the item. The other fields are set to empty strings
        // so values from an earlier track do not stay.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // A scroll offset of 0 means the info is not shown at an earlier scroll position.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
