package com.mivorio.dev430593.app453820;

/**
 * This shows only the item's title and description. Every other track field is blank.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{
    final AudioItem audioItem;
    final Podcast30879 outer;

    ShowTrackInfoRunnable(Podcast30879 podcast, AudioItem audioItem)
    {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        // Here the dialog is prepared before the fields are set, unlike TrackInfoLoadedCallback.
        // The updateTrackInfoViews call below applies the new values.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
