/*
 * Receives the tag lookup result for one audio item on behalf of the Podcast25407 screen. The item
 * stored at construction provides title and description. The result, when present, provides
 * artist, album and year, and the shoutcast field is always blank. Task and pending item are
 * cleared, so the owner sees the fetch as finished.
 */
package com.mivorio.dev430593.app453820;

/**
 * Fills the owner's track fields from item and trackInfo, removes dialog 3, then shows dialog 2.
 */
final class Podcast25407TrackInfoCallback implements TrackInfoCallback {
    final Podcast25407 owner;
    final AudioItem item;

    Podcast25407TrackInfoCallback(Podcast25407 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        // Cleared straight after the progress dialog is removed, so the owner no longer treats the
        // lookup as running.
        this.owner.trackInfoTask = null;
        this.owner.trackTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track do not remain.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Cleared only once every field is set, immediately before dialog 2 is requested.
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
        return;
    }
}
