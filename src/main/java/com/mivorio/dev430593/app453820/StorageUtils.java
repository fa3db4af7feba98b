/*
 * Both checks read the storage state anew on each call, so their answers can change between calls,
 * as when the storage is unmounted.
 */
package com.mivorio.dev430593.app453820;

import android.os.Environment;

/**
 * State of the external storage that holds the audio cache.
 */
public final class StorageUtils
{
	private StorageUtils()
	{
	}

	/**
	 * True when the cached files can be read.
	 */
	public static boolean isExternalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount counts here: MEDIA_MOUNTED_READ_ONLY passes this check but not
		// isDownloadAllowed.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True when files can be downloaded into the cache, i.e. the storage is writable.
	 */
	public static boolean isDownloadAllowed()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
