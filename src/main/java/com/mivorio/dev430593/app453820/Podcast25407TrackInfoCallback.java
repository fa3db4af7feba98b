package com.mivorio.dev430593.app453820;

/**
 * Fills the owner's track fields from item and p2, removes dialog 3, then shows dialog 2.
 */
final class Podcast25407TrackInfoCallback implements TrackInfoCallback {
    final Podcast25407 owner;
    final AudioItem item;

    Podcast25407TrackInfoCallback(Podcast25407 p1, AudioItem p2)
    {
        this.owner = p1;
        this.item = p2;
    }

    @Override
    public final void onTrackInfo(TrackInfo p2)
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackTitle = this.item.title;
        // A null p2 blanks artist, album and year, so values from an earlier track do not remain.
        if (p2 != null) {
            this.owner.trackArtist = p2.artist;
            this.owner.trackAlbum = p2.album;
            this.owner.trackYear = p2.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
        return;
    }
}
