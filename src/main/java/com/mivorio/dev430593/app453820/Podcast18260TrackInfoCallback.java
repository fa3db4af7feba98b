/*
 * Completes a track info lookup on Podcast18260 by switching from dialog 3 to dialog 2. Title and
 * description always come from the item. Artist, album and year come from the result when there is
 * one.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18260TrackInfoCallback
  implements TrackInfoCallback
{
  final Podcast18260 podcast;
  final AudioItem item;
  
  Podcast18260TrackInfoCallback(Podcast18260 podcast, AudioItem item)
  {
    this.podcast = podcast;
	this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	// Dialog 3 is removed and the old state cleared before dialog 2 is shown, so no field carries
	// over from an earlier track.
	this.podcast.removeDialog(3);
	this.podcast.trackInfoTask = null;
	this.podcast.trackInfoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
    	this.podcast.trackInfoArtist = trackInfo.artist;
    	this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
    	this.podcast.trackInfoArtist = "";
    	this.podcast.trackInfoAlbum = "";
    	this.podcast.trackInfoYear = "";
    }
    // The Shoutcast field is blanked on this path regardless of the result.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    // trackInfoItem is released only once all fields are set, just before the dialog opens.
    this.podcast.trackInfoItem = null;
    this.podcast.showDialog(2);
  }
}
