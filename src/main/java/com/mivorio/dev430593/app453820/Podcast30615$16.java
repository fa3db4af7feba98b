package com.mivorio.dev430593.app453820;

final class Podcast30615$16 implements TrackInfoCallback {

     final Podcast30615 podcast;
     final AudioItem item;

    Podcast30615$16(final Podcast30615 activity, final AudioItem audioitem) {
        podcast = activity;
        item = audioitem;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        // Old values are cleared first so nothing from a previous track remains.
        Podcast30615.clearTrackInfoState(podcast);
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
        // Views are refreshed only after every field is set. Display starts after that, unlike the
        // fallback in Podcast30615$17.
        Podcast30615.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast30615.startTrackInfoDisplay(podcast);
        podcast.showDialog(2);
    }
}
