package com.mivorio.dev430593.app453820;

final class Podcast30615$17 implements Runnable {
    
    final Podcast30615 podcast;
    final AudioItem item;

    Podcast30615$17(final Podcast30615 activity, final AudioItem audioitem) {
        podcast = activity;
        item = audioitem;
    }

    @Override
    final public void run() {
        podcast.removeDialog(3);
        Podcast30615.clearTrackInfoState(podcast);
        // Display starts here before the fields are filled, and refreshTrackInfoViews runs
        // afterwards.
        Podcast30615.startTrackInfoDisplay(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast30615.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
