/*
 * Fills the Podcast20403 screen's track-info fields from one audio item's own title and
 * description, then opens dialog 2. It also clears trackInfoTask and pendingTrackItem, so the
 * screen no longer records a fetch as under way.
 */
package com.mivorio.dev430593.app453820;

final class Podcast20403ShowTrackInfoRunnable
        implements Runnable {

    final Podcast20403 podcast;
    final AudioItem item;

    Podcast20403ShowTrackInfoRunnable(Podcast20403 activity, AudioItem audioItem) {
        podcast = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the track-info callback with no tag data: every tag field is blank and only
        // title and description come from the item.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Reset so dialog 2 opens scrolled to the top rather than at an earlier track's position.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
