/*
 * Receives the changed item's key together with its new CacheItem.CacheStatus.
 */
package com.mivorio.dev430593.app453820;

/**
 * Told by AudioCacheMap when an item's status changes.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
