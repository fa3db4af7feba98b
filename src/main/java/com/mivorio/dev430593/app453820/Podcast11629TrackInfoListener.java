/*
 * Receives the result of a track-info lookup for one item. It removes dialog 3, fills the outer
 * screen's track fields and opens dialog 2.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11629TrackInfoListener implements TrackInfoCallback
{
	final Podcast11629 outer;
	final AudioItem item;
	
	Podcast11629TrackInfoListener(Podcast11629 outer, AudioItem track) {
		this.outer = outer;
		this.item = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings,
		// never null. Title and description always come from the item.
		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackYear = result.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2); // TrackInfo
	}
}
