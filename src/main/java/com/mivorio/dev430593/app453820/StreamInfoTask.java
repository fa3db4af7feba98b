/*
 * doInBackground downloads the page and parses it, keeping the uri and the error kind in fields.
 * onPostExecute then calls onError first when something failed, and always calls onStreamInfo with
 * the result or StreamInfo.empty().
 */
package com.mivorio.dev430593.app453820;

import android.text.Html;

import java.io.IOException;
import java.net.URL;

/**
 * Reads the status of a live Shoutcast stream (executed with the stream's uri). The server's
 * 7.html page holds one line, "current listeners,status,peak,max,unique listeners,bitrate,song".
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
	private final Downloader.DownloadListener listener;
	private String uri;
	/**
	 * 0 until doInBackground records a failure.
	 */
	private int error;

	StreamInfoTask(Downloader.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		uri = uris[0];
		try {
			// For example "http://host:8000/;stream.mp3" has its page at "http://host:8000/7.html".
			URL stream = new URL(uri);
			// Uses the same protocol, host and port. getPort gives -1 when the uri names no port,
			// and URL then uses the protocol's default port.
			String page = Downloader.download(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
			StreamInfo info = parse(page);
			if (info == null) {
				error = Downloader.ERROR_BAD_PAGE;
			}
			return info;
		} catch (Downloader.HttpStatusException e) {
			error = Downloader.ERROR_HTTP_STATUS;
		} catch (IOException e) {
			error = Downloader.ERROR_CONNECTION;
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		if (error != 0) {
			listener.onError(uri, error);
		}
		listener.onStreamInfo(streamInfo != null ? streamInfo : StreamInfo.empty());
	}

	/** The status in a 7.html page, or null when the page holds none. */
	private static StreamInfo parse(String page) {
		// Tags are stripped first, e.g. "<body>5,1,10,100,4,128,Artist - Song</body>" gives
		// "5,1,10,100,4,128,Artist - Song". The limit of 7 puts everything after the sixth comma
		// in fields[6].
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Six numbers are required. Without a seventh field the title is empty.
		if (fields.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The song title may hold commas, and entities such as &amp;.
		String song = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], song);
	}
}
