package com.mivorio.dev430593.app453820;

final class Podcast13659$17 implements Runnable {
	final /* synthetic */ Podcast13659 owner;
	final /* synthetic */ AudioItem item;

	Podcast13659$17(final Podcast13659 podcast, final AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Podcast13659.access$4700(this.owner);
		Podcast13659.access$4900(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Podcast13659.access$4500(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
