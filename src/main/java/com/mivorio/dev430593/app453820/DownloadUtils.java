/*
 * Opens HTTP GET connections, checks their media type, and streams a response body into a file.
 * downloadToFile reads the status first, tells the listener the length, and copies the body in 16
 * KiB chunks with progress reports. It deletes the file unless the body was read to its end and
 * the final report did not ask to stop.
 */
package com.mivorio.dev430593.app453820;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader.
 */
final class DownloadUtils
{
	/**
	 * Told of a download's size and progress (every interval and at the end); onProgress returns
	 * true to stop the download.
	 */
	interface Listener
	{
		int getProgressInterval();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadUtils()
	{
	}

	/**
	 * An unconnected GET request with the given Accept header (none if null) and user agent
	 * (the default if null).
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
			int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		// openConnection does not connect; the request goes out when the response code or body is
		// first read.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
		return connection;
	}

	/**
	 * True when the response's media type (without parameters) is one of the given ones.
	 */
	static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null) return false;
		// "audio/mpeg; charset=x" becomes "audio/mpeg", and the comparison below ignores case.
		String mimeType = contentType.split(";")[0].trim();
		for (String type : mimeTypes) {
			if (mimeType.equalsIgnoreCase(type)) return true;
		}
		return false;
	}

	/**
	 * Writes the response body to the file. A failed response throws; a failed or stopped download
	 * leaves no partial file behind.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, Listener listener) throws IOException
	{
		try {
			int code = connection.getResponseCode();
			// A non-2xx status throws before the output file is opened, so no file is created.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// An unknown length (-1) is reported as 0.
			listener.setTotalBytes(Math.max(0, connection.getContentLength()));
			int interval = listener.getProgressInterval();
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				long bytes = 0;
				long nextReport = interval;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// A report comes only after at least interval more bytes: with interval 100000
					// and full 16384-byte reads, the first comes at 114688 bytes and the next at
					// 229376.
					if (bytes >= nextReport) {
						nextReport = bytes + interval;
						if (listener.onProgress(bytes)) break;
					}
				}
				// a last report at the end, so that a cancel between two reports drops the file too
				complete = count == -1 && !listener.onProgress(bytes);
			} finally {
				if (!complete) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
