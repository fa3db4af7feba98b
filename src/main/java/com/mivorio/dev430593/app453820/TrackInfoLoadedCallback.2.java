package com.mivorio.dev430593.app453820;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Podcast13662 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Podcast13662 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Podcast13662.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast13662.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Podcast13662.hideTrackInfoProgress(owner);
		owner.showDialog(2);
	}
}
