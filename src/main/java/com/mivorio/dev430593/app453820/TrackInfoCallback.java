package com.mivorio.dev430593.app453820;

final class TrackInfoCallback implements TrackInfoListener {
	final Podcast13660 outer;
	final AudioItem item;
	
	TrackInfoCallback(Podcast13660 pActivity, AudioItem pItem) {
		this.outer = pActivity;
		this.item = pItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Podcast13660.resetTrackInfoViews(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Podcast13660.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Podcast13660.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
