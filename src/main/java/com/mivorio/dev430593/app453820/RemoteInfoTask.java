/*
 * Opens a remote file with MediaMetadataRetriever and reads its tags through readTags.
 * onPostExecute hands the TrackInfo to the callback, or null when reading failed.
 */
package com.mivorio.dev430593.app453820;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an episode that is not bundled, from its address (executed with the uri).
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback listener;

	RemoteInfoTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only uris[0] is read, and no extra request headers are sent with it.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// unreachable, or not a file the retriever can read
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
