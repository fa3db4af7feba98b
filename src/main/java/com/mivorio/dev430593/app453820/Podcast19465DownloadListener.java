/*
 * Feeds one item's stream-info download back to Podcast19465. A result is shown through
 * showTrackInfo against the stored item, and errors only write lastBadHtml.
 */
package com.mivorio.dev430593.app453820;

final class Podcast19465DownloadListener
	implements Downloader.DownloadListener
{
	final Podcast19465 podcast;
	final AudioItem item;
	

	Podcast19465DownloadListener(Podcast19465 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onError(String remoteContent, int errorCode) 
	{
		// Only these codes keep the stream's address in lastBadHtml. Other codes are ignored.
		if(errorCode == Downloader.ERROR_HTTP_STATUS || errorCode == Downloader.ERROR_BAD_PAGE)
		{
			podcast.lastBadHtml = remoteContent;
		}
	}
	
	@Override
	public void onStreamInfo(StreamInfo streamInfo) 
	{
		// The item passed on is the one given at construction, not anything taken from streamInfo.
		podcast.showTrackInfo(item, streamInfo);
	}
}
