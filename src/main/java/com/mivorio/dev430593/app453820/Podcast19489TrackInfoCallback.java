/*
 * Finishes a metadata lookup on Podcast19489: it closes dialog 3, fills the shared track info
 * fields from the audio item and the result, and opens dialog 2. It shares infoLoadTask,
 * pendingInfoItem and the display fields with Podcast19489ShowTrackInfoRunnable.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19489TrackInfoCallback implements TrackInfoCallback {
    final Podcast19489 podcast;
    final AudioItem audioItem;
    Podcast19489TrackInfoCallback(Podcast19489 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        // infoLoadTask is cleared as soon as the result arrives.
        podcast.infoLoadTask = null;
        // Title and description always come from the audio item, never from trackInfo.
        podcast.trackInfoTitle = audioItem.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year.
        if(trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, whatever trackInfo holds.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        // Every field is set before the scroll reset and the dialog, so the dialog shows this
        // item only.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // pendingInfoItem is cleared last before the dialog, after all fields are set.
        podcast.pendingInfoItem = null;
        podcast.showDialog(2);
    }
}
