/*
 * Receives the tag lookup result for one audio item on the Podcast30631 screen. It drops dialog 3
 * and the finished task, sets every trackInfo field from the item and the result, and clears
 * gettingTrackInfo. Only then does it show dialog 2, so every field is set before showDialog is
 * called.
 */
package com.mivorio.dev430593.app453820;

// Shows the track info dialog once the track info has been retrieved
final class Podcast30631TrackInfoCallback implements TrackInfoCallback {
    final Podcast30631 podcast;
    final com.mivorio.dev430593.app453820.AudioItem item;
    Podcast30631TrackInfoCallback(Podcast30631 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        // The finished lookup is cleared before the fields are set.
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        // Use the track info if there is any
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            //Otherwise, set it to empty strings.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared, whether or not track info was found.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // A new track opens the dialog at its top rather than at the previous track's scroll
        // position.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // The item no longer waits for its lookup.
        podcast.gettingTrackInfo = null;
        podcast.showDialog(2);
    }
}
