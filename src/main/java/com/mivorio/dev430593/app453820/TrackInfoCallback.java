package com.mivorio.dev430593.app453820;

/**
 * Listener of {@link AssetInfoTask} and {@link RemoteInfoTask}. It is called on the main thread
 * with the tags of the episode's file, or with null when they could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
