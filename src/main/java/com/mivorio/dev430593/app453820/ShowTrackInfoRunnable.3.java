package com.mivorio.dev430593.app453820;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast15894 podcast;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast15894 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    /**
     * Shows the item's own title and description with no lookup. The change is notified right
     * after clearing, before the new fields are set.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast15894.clearTrackInfo(podcast);
        Podcast15894.notifyTrackInfoChanged(podcast);
        Podcast15894 podcast2 = podcast;
        podcast2.trackInfoTitle = item.title;
        podcast2 = podcast;
        podcast2.trackInfoArtist = "";
        podcast2 = podcast;
        podcast2.trackInfoAlbum = "";
        podcast2 = podcast;
        podcast2.trackInfoYear = "";
        podcast2 = podcast;
        podcast2.trackInfoShoutcast = "";
        podcast2 = podcast;
        podcast2.trackInfoDescription = item.description;
        Podcast15894.updateTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
