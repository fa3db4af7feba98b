package com.mivorio.dev430593.app453820;

final class Podcast20403TrackInfoCallback
        implements TrackInfoCallback {

    final Podcast20403 podcast;
    final AudioItem item;

    Podcast20403TrackInfoCallback(Podcast20403 podcast1, AudioItem audioitem) {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first. All fields are filled and the scroll reset before
        // showDialog(2), so the dialog opens with current values.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrackItem = null;
        podcast.showDialog(2);
    }
}
