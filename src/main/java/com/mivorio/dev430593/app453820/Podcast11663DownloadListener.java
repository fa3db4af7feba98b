package com.mivorio.dev430593.app453820;

final class Podcast11663DownloadListener implements Downloader.DownloadListener {

	final AudioItem val$item;
	final Podcast11663 this$0;

	Podcast11663DownloadListener(Podcast11663 podcast11663, AudioItem audioitem) {
		this.this$0 = podcast11663;
		this.val$item = audioitem;
	}

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the stream address in lastBadHtml. Other codes are ignored
        // here.
        if (errorCode == -3 || errorCode == -1) this.this$0.lastBadHtml = html;
    }
}
