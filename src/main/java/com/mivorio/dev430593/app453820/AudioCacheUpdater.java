/*
 * Records a finished download on the worker thread. It takes the map registered for the file, or
 * else reads the file, or else starts an empty map when the file doesn't exist yet. It then marks
 * the key as downloaded with its file and writes the map back. When the map was the registered
 * one, the change also reaches it in memory and can fire its status listener. A read or write
 * failure gives ERROR, and the reply copies all extras of the request.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a finished download (KEY, file PATH) in the cache file AUDIO_CACHE_FILENAME that it
 * belongs to when that file is not the one in use, in the foreground, and answers SAVED,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheSaver.showNotification(this);
		String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.PATH");
		String result;
		try {
			// The map in memory if one is registered for the file, else the file's own contents.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// Example: with no registered map and no file yet, FileNotFoundException leads to a
			// fresh map at the default size, so the first download recorded for a file creates
			// that file.
			if (map == null) {
				try (FileInputStream in = openFileInput(fileName)) {
					map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// The file name and keep flag are set before the state, so the record already holds
			// its file when setState notifies a listener.
			map.setFilePath(key, path);
			map.setKeepFile(key, true);
			map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
			// Checked after the in-memory change, so a registered map keeps the update even when
			// the file is not written.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
					map.write(out);
				}
				result = "SAVED";
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev430593.app453820.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
