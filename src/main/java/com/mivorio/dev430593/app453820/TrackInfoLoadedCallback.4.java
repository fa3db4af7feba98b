package com.mivorio.dev430593.app453820;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast15894 podcast;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast15894 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast15894.clearTrackInfo(podcast);
        Podcast15894 podcast2 = podcast;
        podcast2.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings, never null. The title
        // and description always come from the item.
        if (trackInfo != null) {
            podcast2 = podcast;
            podcast2.trackInfoArtist = trackInfo.artist;
            podcast2.trackInfoAlbum = trackInfo.album;
            podcast2.trackInfoYear = trackInfo.year;
        } else {
            podcast2 = podcast;
            podcast2.trackInfoArtist = "";
            podcast2.trackInfoAlbum = "";
            podcast2.trackInfoYear = "";
        }
        podcast2 = podcast;
        podcast2.trackInfoShoutcast = "";
        podcast2.trackInfoDescription = item.description;
        Podcast15894.updateTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        Podcast15894.notifyTrackInfoChanged(podcast);
        podcast.showDialog(2);
    }
}
