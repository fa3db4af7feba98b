/*
 * Holds the title, artist, album and year tags of one file as fixed fields, filled by
 * TrackInfoTask.readTags, which turns absent tags into empty strings.
 */
package com.mivorio.dev430593.app453820;

/**
 * Tags of an episode's file, read by {@link AssetInfoTask} and {@link RemoteInfoTask}. A missing
 * tag is an empty string, never null.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
