package com.mivorio.dev430593.app453820;

/**
 * Fills the track info fields from the item and the loaded info, then removes dialog 3 and shows
 * dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Podcast15893 podcast;

    TrackInfoLoadedCallback(Podcast15893 host, AudioItem item) {
        podcast = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;

        // With null info, artist, album and year are blank while title and description still come
        // from the item.
        if(info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.bindTrackInfo();
        podcast.trackInfoShowing = true;
        podcast.dismissTrackInfoLoading();
        podcast.showDialog(2);
    }
}
