package com.mivorio.dev430593.app453820;

/**
 * Shows track info built from the item alone. Artist, album, year and shoutcast are left blank,
 * then dialog 3 is replaced by dialog 2.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Podcast15893 podcast;

    ShowTrackInfoRunnable(Podcast15893 host, AudioItem item) {
        podcast = host;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.dismissTrackInfoLoading();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.bindTrackInfo();
        podcast.trackInfoShowing = true;
        podcast.showDialog(2);
    }
}
