package com.mivorio.dev430593.app453820;

final class Podcast26373TrackInfoCallback implements TrackInfoCallback {
    final Podcast26373 activity;
    final AudioItem item;

    Podcast26373TrackInfoCallback(Podcast26373 podcast, AudioItem audioitem)
    {
        activity = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new track info.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for an audio item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoItem = null;
        activity.showDialog(2);
    }
}
