/*
 * Listens to a Podcast11659 stream lookup. A StreamInfo result goes to showTrackInfo together with
 * the item captured at construction. The text that comes with an HTTP-status or bad-page error is
 * stored in lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast11659DownloadListener
	implements Downloader.DownloadListener
{
	Podcast11659DownloadListener(Podcast11659 podcast, AudioItem item)
	{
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
		// Only these codes keep the text in lastBadHtml; other codes are ignored.
		if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = html;
		}
	}

	final Podcast11659 podcast;
	final AudioItem item;
}
