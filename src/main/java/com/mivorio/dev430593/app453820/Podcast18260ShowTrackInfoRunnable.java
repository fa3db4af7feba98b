/*
 * Shows Podcast18260's track info dialog for an item without metadata. It clears the lookup state
 * and resets every shared display field, so nothing from an earlier track remains.
 */
package com.mivorio.dev430593.app453820;

final class Podcast18260ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast18260 podcast;
  final AudioItem item;
  
  Podcast18260ShowTrackInfoRunnable(Podcast18260 podcast, AudioItem item)
  {
    this.podcast = podcast;
	this.item = item;
  }
  
  /**
   * Shows track info with only the title and description. Here the pending item is cleared before
   * the fields are filled in.
   */
  @Override
  public final void run()
  {
	this.podcast.removeDialog(3);
	this.podcast.trackInfoTask = null;
	this.podcast.trackInfoItem = null;
	this.podcast.trackInfoTitle = this.item.title;
	this.podcast.trackInfoArtist = "";
	this.podcast.trackInfoAlbum = "";
	this.podcast.trackInfoYear = "";
	this.podcast.trackInfoShoutcast = "";
	this.podcast.trackInfoDescription = this.item.description;
	this.podcast.trackInfoScrollY = 0;
	// Scroll is back at the top, and the flag is set before showDialog(2) requests the dialog.
	this.podcast.showingTrackInfo = true;
	this.podcast.showDialog(2);
  }
}
