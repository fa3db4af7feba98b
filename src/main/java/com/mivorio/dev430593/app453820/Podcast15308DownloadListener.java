/*
 * Reports one item's download back to its Podcast15308. Stream info is passed with the item to
 * showTrackInfo, and ERROR_HTTP_STATUS or ERROR_BAD_PAGE stores the page text in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast15308DownloadListener
	implements Downloader.DownloadListener
{

	final Podcast15308 podcast;
	final AudioItem item;

	Podcast15308DownloadListener(Podcast15308 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep the stream address in lastBadHtml. Other codes are ignored.
		if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = html;
		}
	}
}
