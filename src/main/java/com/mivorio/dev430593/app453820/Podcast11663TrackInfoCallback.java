package com.mivorio.dev430593.app453820;

final class Podcast11663TrackInfoCallback implements TrackInfoCallback {

	final AudioItem val$item;
	final Podcast11663 this$0;

	Podcast11663TrackInfoCallback(Podcast11663 podcast11663, AudioItem audioitem) {
		this.this$0 = podcast11663;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this.this$0.removeDialog(3);
		this.this$0.loadTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result clears artist, album and year to empty strings, so values from an earlier
		// item are not shown.
		if (result != null) {
			this.this$0.trackInfoArtist = result.artist;
			this.this$0.trackInfoAlbum = result.album;
			this.this$0.trackInfoYear = result.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		// The pending item is cleared after showingTrackInfo is set.
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.pendingAudioItem = null;
		this.this$0.showDialog(2);
	}
}
