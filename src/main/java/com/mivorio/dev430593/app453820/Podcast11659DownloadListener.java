package com.mivorio.dev430593.app453820;

final class Podcast11659DownloadListener
	implements Downloader.DownloadListener
{
	Podcast11659DownloadListener(Podcast11659 podcast11659, AudioItem audioitem)
	{
		podcast = podcast11659;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		podcast.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only these codes keep the text in lastBadHtml; other codes are ignored.
		if (i == Downloader.ERROR_HTTP_STATUS || i == Downloader.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = s;
		}
	}

	final Podcast11659 podcast;
	final AudioItem item;
}
