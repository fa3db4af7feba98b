/*
 * Saves the in-memory map registered under the FILENAME extra to the private file of that name, on
 * the worker thread and after first entering the foreground. The file's previous contents are
 * replaced. A name with no registered map gives ERROR and leaves the file untouched. The result
 * goes out as a local broadcast whose action ends in the result word, and AudioCacheUpdater reuses
 * showNotification for its own work.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files, in the foreground, and answers SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Services started with startForegroundService show this while they work.
	 */
	static void showNotification(android.app.Service service)
	{
		// The notification id is fixed, so the saver and the updater show and replace one shared
		// notification.
		service.startForeground(R.id.audio_cache_write_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		showNotification(this);
		String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// Cancellation is checked only before writing starts; once the write has begun it runs to
		// the end.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			// Opening the file truncates it, and try-with-resources closes the stream even when
			// write throws.
			try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev430593.app453820.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev430593.app453820.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
