package com.mivorio.dev430593.app453820;

/**
 * Shows the track info dialog with only title and description, without any metadata lookup.
 */
final class Podcast19552$17 implements Runnable {

    final Podcast19552 podcast;
    final AudioItem item;

    Podcast19552$17(Podcast19552 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // Prepared before the fields are filled here, whereas Podcast19552$16 prepares after
        // refreshing the views.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
