package com.mivorio.dev430593.app453820;

final class Podcast31072$17 implements Runnable
{
	final Podcast31072 podcast;
	final AudioItem item;
	
	Podcast31072$17(Podcast31072 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast31072.clearTrackInfoState(podcast);
		Podcast31072.refreshTrackInfoPanel(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast31072.prepareTrackInfoView(podcast);
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
