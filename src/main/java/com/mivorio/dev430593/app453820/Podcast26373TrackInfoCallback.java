/*
 * Turns a tag lookup result for one audio item into the Podcast26373 screen's track-info fields.
 * The screen's infoTask and infoItem are cleared, and the fields are set in full before dialog 2
 * is shown. Title and description always come from the stored item, while artist, album and year
 * come from the result or are blanked when it is null.
 */
package com.mivorio.dev430593.app453820;

final class Podcast26373TrackInfoCallback implements TrackInfoCallback {
    final Podcast26373 activity;
    final AudioItem item;

    Podcast26373TrackInfoCallback(Podcast26373 podcast, AudioItem audioItem)
    {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new track info.
        activity.removeDialog(3);
        // The task reference is dropped first, since the lookup it held is finished.
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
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
        // Cleared last, just before the dialog opens, so no item stays recorded as awaiting info.
        activity.infoItem = null;
        activity.showDialog(2);
    }
}
