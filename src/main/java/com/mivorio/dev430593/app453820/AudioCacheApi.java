/*
 * Read-only lookups of one episode's cache record, each keyed by the episode's uri.
 */
package com.mivorio.dev430593.app453820;

/**
 * The cache-status view of AudioCacheService that the episode list adapter draws from.
 */
public interface AudioCacheApi
{
	CacheItem.CacheStatus getState(String key);

	int getProgress(String key);

	boolean isDownloaded(String key);

	CacheItem getCacheItem(String key);
}
