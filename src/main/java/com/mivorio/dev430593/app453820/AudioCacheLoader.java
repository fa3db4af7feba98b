/*
 * Loads a cache map on the IntentService worker thread, using the default cache size as its limit,
 * and registers it unless the service was destroyed during the read. The outcome goes out as a
 * local broadcast whose action ends in the result word. Because every extra of the request is
 * copied onto the reply, a listener can match the reply to its request.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files, registers the map with AudioCacheService under the
 * file's name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
		String result;
		try (FileInputStream in = openFileInput(fileName)) {
			AudioCacheMap map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
			// Checked only after the read, so a map read while the service shuts down is dropped
			// rather than registered; the file itself is never changed here.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast." + result);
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
