/*
 * Fetches a stream server's status page over HTTP and returns its first bytes as UTF-8 text.
 * Statuses of 400 and up throw HttpStatusException, so callers can tell that case apart from a
 * failed connection; the error codes are what the listener receives.
 */
package com.mivorio.dev430593.app453820;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the status page of a live stream for {@link StreamInfoTask}, and names the errors it
 * reports to its {@link DownloadListener}.
 */
final class Downloader {
	/** The server answered, but not with a status page. */
	static final int ERROR_BAD_PAGE = -1;
	/** The server could not be reached or stopped answering; asking again may work. */
	static final int ERROR_CONNECTION = -2;
	/** The server answered with an HTTP error status: it has no status page there. */
	static final int ERROR_HTTP_STATUS = -3;

	/** A status page is a few hundred bytes; anything longer is not one (a server may send audio). */
	private static final int MAX_PAGE_BYTES = 8192;

	/**
	 * Listener of {@link StreamInfoTask}, called on the main thread. On a failure, onError comes
	 * first and onStreamInfo then gets {@link StreamInfo#empty()}.
	 */
	interface DownloadListener {
		void onStreamInfo(StreamInfo streamInfo);

		/**
		 * @param html the stream address whose status page (7.html) failed; the screens keep it
		 *             as lastBadHtml for ERROR_BAD_PAGE and ERROR_HTTP_STATUS and don't ask
		 *             that page again
		 * @param code ERROR_BAD_PAGE, ERROR_CONNECTION or ERROR_HTTP_STATUS
		 */
		void onError(String html, int code);
	}

	/** Thrown for an HTTP error status. */
	static final class HttpStatusException extends IOException {
		HttpStatusException(int status) {
			super("HTTP " + status);
		}
	}

	private Downloader() {
	}

	/** The start of the page at the address, as text. */
	static String download(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Both timeouts are 15 seconds, so an unresponsive server fails with an IOException
			// instead of hanging.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// A Shoutcast server sends the page only to a browser; other clients get the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new HttpStatusException(status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// The cap is checked before each read, so the text can run up to one buffer past it:
			// from 8191 bytes, one more 1024-byte read gives 9215.
			while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			return page.toString("UTF-8");
		} finally {
			// The connection is closed whether the page was read or an exception was thrown.
			connection.disconnect();
		}
	}
}
