/*
 * Shows dialog 2 for an item without any looked-up tags, after dropping dialog 3 and the pending
 * lookup state. The screen ends in the same state as after Podcast30631TrackInfoCallback with a
 * null result, so either path can show the dialog.
 */
package com.mivorio.dev430593.app453820;

// Shows the track info dialog with only the item's own title and description
final class Podcast30631ShowTrackInfoRunnable implements Runnable {
    final Podcast30631 podcast;
    final com.mivorio.dev430593.app453820.AudioItem item;
    Podcast30631ShowTrackInfoRunnable(Podcast30631 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // Cleared before the fields below are assigned.
        podcast.gettingTrackInfo = null;
        
        podcast.trackInfoTitle = item.title;
        // Only the item's title and description are shown; every other field is blanked.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        
        // Each showing starts at the top of the dialog.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
       
    }
}
