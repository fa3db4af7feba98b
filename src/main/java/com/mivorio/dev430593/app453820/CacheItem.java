/*
 * Plain record of one cached episode: public fields with defaults, a status whose display label
 * comes from string resources, and a factory for a fresh default record.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;

/**
 * One record of the audio cache, keyed by the episode uri: its status, the cached file and the
 * saved playback position.
 */
public class CacheItem
{
	/**
	 * State of a cached episode, shown on the list rows and the episode screen.
	 */
	public enum CacheStatus
	{
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		CacheStatus(int labelId)
		{
			this.labelId = labelId;
		}

		public String getLabel(Context context)
		{
			// The label is looked up at each call, so it follows the context's current language.
			return context.getString(labelId);
		}
	}

	public CacheStatus status = CacheStatus.NONE;
	/**
	 * Name of the cached file inside the cache directory, empty when none was chosen.
	 */
	public String fileName = "";
	/**
	 * True while the downloaded file is kept in the cache.
	 */
	public boolean downloaded;
	/**
	 * Saved playback position in milliseconds, -1 when unknown.
	 */
	int progress = -1;

	/**
	 * Each call returns a new instance, so callers may change its fields without touching anyone
	 * else's record.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
