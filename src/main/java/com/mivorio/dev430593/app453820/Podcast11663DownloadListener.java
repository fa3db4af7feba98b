package com.mivorio.dev430593.app453820;

final class Podcast11663DownloadListener implements Downloader.DownloadListener {

	final AudioItem item;
	final Podcast11663 outer;

	Podcast11663DownloadListener(Podcast11663 podcast11663, AudioItem audioitem) {
		this.outer = podcast11663;
		this.item = audioitem;
	}

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the stream address in lastBadHtml. Other codes are ignored
        // here.
        if (errorCode == -3 || errorCode == -1) this.outer.lastBadHtml = html;
    }
}
