package com.mivorio.dev430593.app453820;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final AudioItem audioItem;
    final Podcast30879 outer;

    TrackInfoLoadedCallback(Podcast30879 podcast, AudioItem audioItem)
    {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. The old track fields are cleared first, so
        // a null trackInfo leaves artist, album and year empty rather than holding earlier values.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = audioItem.title;
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.updateTrackInfoViews();
        // The views are updated and the flag is set before the dialog is prepared and shown, so
        // the dialog sees the new values.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
