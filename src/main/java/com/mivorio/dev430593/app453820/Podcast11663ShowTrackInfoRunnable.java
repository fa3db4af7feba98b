package com.mivorio.dev430593.app453820;

final class Podcast11663ShowTrackInfoRunnable implements Runnable {

	final AudioItem val$item;
	final Podcast11663 this$0;

	Podcast11663ShowTrackInfoRunnable(Podcast11663 podcast11663, AudioItem audioitem) {
		this.this$0 = podcast11663;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.loadTask = null;
		// The pending item is cleared here before showingTrackInfo is set. Only the item's title and
		// description are filled in.
		this.this$0.pendingAudioItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
