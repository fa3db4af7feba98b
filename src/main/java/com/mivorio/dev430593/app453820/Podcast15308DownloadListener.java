package com.mivorio.dev430593.app453820;

final class Podcast15308DownloadListener
	implements Downloader.DownloadListener
{

	final Podcast15308 podcast;
	final AudioItem item;

	Podcast15308DownloadListener(Podcast15308 podcast1, AudioItem audioitem)
	{
		super();
		podcast = podcast1;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo downloadresult)
	{
		podcast.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the stream address in lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			podcast.lastBadHtml = html;
		}
	}
}
