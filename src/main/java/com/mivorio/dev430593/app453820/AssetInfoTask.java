/*
 * Hands an asset's open descriptor to a MediaMetadataRetriever and reads its tags on the task's
 * background step. It then passes the result, or null when the retriever can't read the data, to
 * the callback once the task completes. The retriever and the descriptor are released on every
 * path, including failure.
 */
package com.mivorio.dev430593.app453820;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an episode bundled in the app's assets. Executed with the descriptor that
 * getAssets().openFd(folder + "/" + uri) returned; the task closes it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback listener;

	AssetInfoTask(TrackInfoCallback listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor points at a region
			// inside a larger file, not at a file of its own.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// not a file the retriever can read
			return null;
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
