/*
 * Holds one parsed status line as final fields, built by StreamInfoTask.parse. empty() gives the
 * same EMPTY instance on every call.
 */
package com.mivorio.dev430593.app453820;

/**
 * The status of a live Shoutcast stream as its 7.html page reports it. The screens compare a
 * result with {@link #empty()} by identity: the empty one means there is nothing to show.
 */
final class StreamInfo {
	/**
	 * Every number is 0 and the title is empty, so a real reading of all zeros equals it field for
	 * field and only identity tells them apart.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the server has no source (offline), otherwise online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	/** The title of the song playing now; empty, never null, when there is none. */
	String getSongTitle() {
		return songTitle;
	}
}
