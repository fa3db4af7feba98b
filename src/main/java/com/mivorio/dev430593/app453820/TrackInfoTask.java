/*
 * Gives the track-info tasks their shared MediaMetadataRetriever helpers. readTags builds a
 * TrackInfo from the title, artist, album and year keys, trimming each value and using an empty
 * string for any key the retriever lacks. release frees a retriever and swallows anything that
 * release throws.
 */
package com.mivorio.dev430593.app453820;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups that the episode list's info dialog starts: {@link AssetInfoTask},
 * {@link RemoteInfoTask} and {@link StreamInfoTask}. The lookup runs in the background and its
 * listener is called on the main thread, unless the screen has cancelled the task (the screens
 * keep the running one in a field and call cancel(true) when the progress dialog goes away).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The tags of the retriever's data source. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A throw from release never reaches the caller, so a task can free its retriever
			// during cleanup without a second failure replacing the first.
			retriever.release();
		} catch (Exception e) {
			// nothing more to free
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Absent tags become "", which keeps the TrackInfo fields non-null, and surrounding spaces
		// are trimmed off.
		return value != null ? value.trim() : "";
	}
}
