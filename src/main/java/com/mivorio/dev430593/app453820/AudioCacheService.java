/*
 * Keeps an in-memory map of audio items for one named cache file at a time. It drives separate
 * services that load, save, update and download for that map, and they report back through local
 * broadcasts. startDownload hands work to FileDownloader. FileDownloaderReceiver turns its
 * broadcasts into state changes on the current map, into client broadcasts, and into a foreground
 * notification whose lifetime is counted in activeDownloads. Maps are parked by file name in the
 * static cacheMaps, which getCacheMap reads and which outlives any one service instance. Each
 * status change stamps lastChangeTime, a SAVED report for currentFile stamps lastSaveTime, and
 * hasUnsavedChanges compares the two.
 */
package com.mivorio.dev430593.app453820;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static and created lazily by putCacheMap, so it stays null until the first map is stored and
	 * it is shared by every instance of this service. Keys are cache file names and are never null
	 * or empty.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	/**
	 * Name of the cache file whose map is held in cache. It starts empty, meaning no file is
	 * chosen yet, and setCurrentFile treats that as a fresh start that merges instead of saving.
	 */
	private String currentFile = "";
	/**
	 * File whose save is in flight. startSaver refuses a second save of the same name until a
	 * saver broadcast for it clears this back to empty.
	 */
	private String savingFile;
	/**
	 * A load waiting behind a save. The saver receiver starts its loader and clears it, and
	 * startLoader also clears it when that file's load begins.
	 */
	private String queuedFile = "";
	/**
	 * File whose plain load is in flight. startLoader skips a repeat request for it, and loader
	 * results are only acted on when their FILENAME matches it.
	 */
	private String loadingFile;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Stamped on each status change and after a loaded map is adopted.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the file that is current at that moment.
	 */
	private long lastSaveTime;
	@Nullable
	private Set<String> pendingDownloads = null;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads the foreground notification is held for. Each start adds one, and each
	 * tracked download that ends takes one off. At zero the count is clamped, the cache saved and
	 * the notification removed.
	 */
	private int activeDownloads;
	private StatusListener statusCallback;

	/**
	 * Capacity argument passed to every AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call counts one more active download. startForeground always uses the same id, so one
	 * notification is shown however many downloads run.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a live instance the save runs directly, and saveCurrentCache skips it when nothing
	 * changed. Otherwise the service is started with SAVE_CACHE and ONLY_IF_CHANGED, so
	 * onStartCommand applies the same check.
	 */
	static void saveCacheIfChanged(@NonNull Context context, AudioCacheService audioCache)
	{
		if (audioCache != null) {
			audioCache.saveCurrentCache();
		} else {
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.SAVE_CACHE", null,
					context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * This method replaces the cache map used for the given key or removes one if the map is null.
	 */
	public static void putCacheMap(@Nullable String fileName, AudioCacheMap map)
	{
		// A null or empty name is ignored, so such a call neither stores nor removes anything.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * The flag is kept in the "AudioCacheService" preferences under "notfound_" plus the file
	 * name. loadAndMerge reads it to skip the file later. apply writes it asynchronously.
	 */
	private static void markNotFound(@NonNull Context context, @Nullable String fileName)
	{
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under fileName before the saver starts, so getCacheMap returns it for
	 * that name while the save runs. A save of a name already being saved is dropped rather than
	 * queued, and so is one with a null map or an empty name.
	 */
	private void startSaver(@Nullable String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cacheMap);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.FILENAME", fileName);
			savingFile = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * When no map is registered for fileName, an empty one is made, registered and handed to a
	 * loader. When that load reports LOADED for the current file, this method runs again with
	 * fetchNameList true and takes whatever map is then registered. With fetchNameList set, the
	 * entries of the map in use are merged into the chosen map when the two differ, so items
	 * gathered meanwhile are kept.
	 */
	private void switchToFile(@NonNull String fileName, boolean fetchNameList)
	{
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null) {
			// Create a new cache for the file and start loading contents
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = cacheStatusListener;
			putCacheMap(fileName, cache);
			startLoader(fileName);
		} else {
			// Use existing cache
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;
			if (fetchNameList && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// currentFile is set only after cache, so on return both refer to the same map.
		currentFile = fileName;
	}

	@Nullable
	public static AudioCacheMap getCacheMap(@Nullable String fileName)
	{
		// A null or empty name, or a map table not yet created, gives null, which switchToFile
		// reads as nothing loaded yet.
		return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
	}

	/**
	 * Does nothing when no change has been stamped since the last SAVED for the current file.
	 */
	private void saveCurrentCache()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Sent instead of starting a download. It carries the same FROM_URI and TO_PATH extras as a
	 * DOWNLOADED broadcast, so listeners can handle both alike.
	 */
	private void broadcastAlreadyInCache(@NonNull String key, @NonNull String filePath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Example: a change at 1000 ms and a save at 900 ms gives true. A SAVED at 1200 ms makes it
	 * false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so the content text and progress set for one event carry over into
	 * the next notification built from it. The channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
                    .setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns the part of a path after the last '/' (or '\' if there is none).
	 */
	private static String fileNameOf(String path)
	{
		if (path == null) {
			return "";
		}
		// A backslash is searched for only when there is no forward slash. Example:
		// "/data/a/ep.mp3" has its last '/' at index 7, the substring from 8 is "ep.mp3".
		// "dir\ep.mp3" also gives "ep.mp3", and "ep.mp3" comes back unchanged.
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			index++;
			path = path.substring(index);
		}
		return path;
	}

	private void saveCache(@Nullable String fileName)
	{
		// Whatever name is given, the map saved is the one currently in cache. setCurrentFile
		// calls this before switching, so the old map goes out under its old name.
		startSaver(fileName, cache);
	}

	/**
	 * Adds a key to the sets of items that are not fully downloaded yet.
	 */
	private void addPendingDownload(@NonNull String key)
	{
		// An ArraySet ignores a key already present, so re-adding a pending key changes nothing.
		if (pendingDownloads == null) {
			// Use default size
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	@Override
	public final int getProgress(String key)
	{
		// -1 is returned when no map is held.
		return cache != null ? cache.getProgress(key) : -1;
	}

	public final void setProgress(String key, int progress)
	{
		if (cache != null) cache.setProgress(key, progress);
	}

	public final void setProgressWithState(String key, int progress, CacheStatus status)
	{
		if (cache != null) cache.setProgressWithState(key, progress, status);
	}

	@AnyThread
	public final void setState(String key, CacheStatus status) {
		if (cache != null) cache.setState(key, status);
	}

	final void broadcastDownloaded(@NonNull String key, @NonNull String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.TO_PATH", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Delegates with overWrite false, so a file already present is announced rather than fetched
	 * again. The seek position comes from the current map at the moment of this call, not when
	 * playback begins.
	 */
	@AnyThread
	public final boolean download(@NonNull String fromUri, boolean autoplay)
	{
		// With autoplay the player is asked, once the download finishes, to play the episode of
		// this uri from the position stored for it now.
		return startDownload(fromUri, false, autoplay, !autoplay ? null : PendingIntent.getService(this, RequestCodes.next(),
				new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, this, AudioService.class)
						.putExtra("com.mivorio.dev430593.app453820.extra.FILE", fromUri)
						.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", getProgress(fromUri)), PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * Returns true when the key is already pending, when its file is already on disk, or when a
	 * new request went to FileDownloader. Returns false when there is no map, the uri is null or
	 * empty, or external storage is unavailable. An item marked downloaded whose file has vanished
	 * falls through and is fetched again.
	 */
	@AnyThread
	public final boolean startDownload(@NonNull String fromUri, boolean overWrite, boolean autoplay
			, @Nullable PendingIntent pendingIntent)
	{
		boolean result = false;
		if (isPendingDownload(fromUri)) {
			// Already in progress
			result = true;
		} else {
			if (cache != null && fromUri != null && fromUri.length() > 0) {
				if (!overWrite && cache.isDownloaded(fromUri)) {
					String filePath = cache.getFilePath(fromUri);
					File file = new File(filePath);
					// Only a file still on disk counts. The item is then set READY and announced
					// without any download.
					if (file.exists()) {
						// File is already in cache
						cache.setState(fromUri, CacheStatus.READY);
						broadcastAlreadyInCache(fromUri, filePath);
						result = true;
					}
				}
				if (!result && StorageUtils.isExternalStorageAvailable()) {
					// The notification and the activeDownloads count start before the request is
					// sent, so the terminal broadcast for this key has a count to release.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());
					cache.setState(fromUri, CacheStatus.QUEUED);
					// Create the directory if necessary
					final File cacheDir = new File(cache.getDirectory());
					//noinspection ResultOfMethodCallIgnored
					cacheDir.mkdirs();
					// The new path is stored in the map before FileDownloader is started, so the
					// TO_PATH extra below is read back from the map.
					final String filePath = cache.createFilePath(fromUri);
					cache.setFilePath(fromUri, filePath);

					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TO_PATH", cache.getFilePath(fromUri));
					intent.putExtra("com.mivorio.dev430593.app453820.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", autoplay);
					// FileDownloader's broadcasts carry this name back. The receiver compares it
					// with currentFile to tell whether the download belongs to the map now in use.
					intent.putExtra("com.mivorio.dev430593.app453820.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null) {
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
					}
					intent.putExtra("com.mivorio.dev430593.app453820.extra.OVERWRITE", false);
					ArrayList<String> list = new ArrayList<>();
					list.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev430593.app453820.extra.UNACCEPTABLE_MIME_TYPES", list);
					startService(intent);
					// A repeat call for the same uri before the download ends returns true at the
					// isPendingDownload check and starts nothing.
					addPendingDownload(fromUri);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	@AnyThread
	public final CacheStatus getState(String fileName)
	{
		// NONE is returned when no map is held.
		return cache != null ? cache.getState(fileName) : CacheStatus.NONE;
	}

	public final String getCachePath()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	final void broadcastDeleted(@NonNull String key, @NonNull String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.TO_PATH", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setKeepFile(@NonNull String key, boolean keep) {
		if (cache != null) {
			cache.setKeepFile(key, keep);
		}
	}

	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Starts the service that loads a cache file. This is a no-op if it is already loading.
	 *
	 * @param fileName filename to load
	 */
	final void startLoader(@Nullable String fileName)
	{
		// Only one name is tracked as loading. A request for another file replaces loadingFile,
		// and results of the earlier load are then ignored by the loader receiver.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(loadIntent);
			if (fileName.equals(queuedFile)) queuedFile = "";
		}
	}

	final void broadcastErrorMessage(String key, String msg) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE", msg);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void loadAndMerge(String fileName)
	{
		// fileName must not be null, since its length is read first. Unlike startLoader, this does
		// not set loadingFile, so several merge loads can run side by side.
		boolean skip = false;
		if (fileName.length() > 0) {
			if (fileName.length() > 0) {
				// Skip files that were already marked as not found
				SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sharedPreferences != null) {
					skip = sharedPreferences.getBoolean("notfound_" + fileName, false);
				}
			}
			// Skip if it's the file we're currently using
			if (fileName.equals(currentFile)) skip = true;
			if (!skip) {
				// Load the new file
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FILENAME", fileName);
				loadIntent.putExtra("com.mivorio.dev430593.app453820.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	public final void setCurrentFile(String fileName)
	{
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					// We're starting with a new cache
					switchToFile(fileName, true);
					return;
				}
				// We're switching caches
				// Set it in the cache map with the old file name
				putCacheMap(currentFile, cache);
				// Save the current cache
				saveCache(currentFile);
			}
			// Now switch to the new cache
			switchToFile(fileName, false);
		}
	}

	final boolean isPendingDownload(@NonNull String key)
	{
		// A null key gives false.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@AnyThread
	public final void cancelDownload(String key)
	{
		// The state is not changed here. FileDownloaderReceiver sets CANCELLED when a CANCELLED
		// broadcast for the key arrives. Items in any other state get no request.
		if (cache != null && key != null && key.length() > 0) {
			CacheStatus status = cache.getState(key);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				final Intent intent = new Intent("com.mivorio.dev430593.app453820.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev430593.app453820.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	public final boolean deleteFile(final String key)
	{
		boolean result = false;
		// Returns true as soon as the item counts as downloaded and storage is available, before
		// the asynchronous delete has run. The outcome comes later as a DELETED or ERROR
		// broadcast.
		if (cache != null && key != null && key.length() > 0 && StorageUtils.isExternalStorageAvailable() && cache.isDownloaded(key)) {
			final String filePath = cache.getFilePath(key);
			if (filePath != null && filePath.length() > 0) {
				// Make sure the file exists before trying to delete it
				File file = new File(filePath);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onDeleteResult(boolean result)
						{
							// Runs after deleteFile has returned. On success the keep flag is
							// dropped and the item set READY, so it stays listed but can be
							// fetched again, and then DELETED goes out.
							if (result) {
								cache.setKeepFile(key, false);
								cache.setState(key, CacheStatus.READY);
								broadcastDeleted(key, filePath);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					task.execute(new String[] { filePath});
				} else {
					// The file was already deleted somehow
					cache.setKeepFile(key, false);
					cache.setState(key, CacheStatus.READY);
				}
			}
			result = true;
		}
		return result;
	}

	@NonNull
	public final CacheItem getCacheItem(String key)
	{
		// An empty item replaces null when no map is held, matching the NonNull contract.
		return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
	}
	public final boolean isInCache(String key)
	{
		return cache != null && cache.isInCache(key);
	}
	public final boolean isDownloaded(String key) {
		return cache != null && cache.isDownloaded(key);
	}
	public final String getFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}
	public final String getCacheKey(String filePath)
	{
		return cache != null ? cache.getCacheKey(filePath) : "";
	}

	final void broadcastLoaded(@NonNull String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// used in getNotificationBuilder. Low importance with lights, vibration, badge and
		// lock-screen display off keeps download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The cache field initializer already built a map, so this replaces only an absent map or
		// the shared EMPTY one.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// The listener is attached here, not in the field initializer, because cacheStatusListener
		// is declared after cache and is still null when cache is built.
		cache.statusListener = cacheStatusListener;
		// Each receiver is registered at most once per instance, guarded by its field. onDestroy
		// unregisters each one and nulls its field.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Registering the saver receiver starts out with no save in flight, and the same
				// holds for loadingFile below.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save is requested after the receivers are unregistered. startSaver has already
		// registered the map in cacheMaps at that point.
		saveCurrentCache();
		// The map may still be referenced from the static cacheMaps, so its listeners are cut to
		// stop it calling into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Declared before the cache field because field initializers run in textual order. cache is
	 * built with this listener, which would still be null if declared later. It turns the map's
	 * delete outcomes into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@AnyThread
		@Override
		public final void onDeleted(String key, String filePath, boolean result)
		{
			if (result) {
				// Success
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private void broadcastStatusChange(String key, CacheStatus status)
	{
		// Every status change from the held map marks it unsaved. The broadcast carries the enum
		// name, for example "DOWNLOADING", under STATUS and the key under FILE.
		lastChangeTime = System.currentTimeMillis();
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
		// Call the registered status change callback
		if (statusCallback != null) statusCallback.onStatusChanged(key, status);
	}

	/**
	 * Attached to each map this service takes over, so state changes from whichever map is current
	 * arrive here.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@AnyThread
		@Override
		public final void onStatusChanged(String key, CacheStatus status) {
			broadcastStatusChange(key, status);
		}
	};

	/**
	 * A LocalBroadcastReceiver that listens for Updater broadcasts
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// AudioCacheUpdater is started with SET_DOWNLOADED for downloads whose cache file was
			// not current. SAVED fires the autoplay intent and announces DOWNLOADED whether or not
			// the key is pending, but only a pending key releases a count. CANCELLED and ERROR
			// only clear a pending key and release its count.
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.PATH");
					// Chain autoplay event
					if (intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, and the download still
								// counts as done.
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// NOP
							}
						}
					}
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// Clamping at zero keeps extra terminal broadcasts from driving the count
						// negative. On the last download the cache is saved and the notification
						// removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * This is a LocalBroadcastReceiver that listens to FileDownloader's messages.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// The AUDIO_CACHE_FILENAME extra set in startDownload comes back here and tells
			// whether the download was started for the map now in use.
			final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentCache = fileName != null && fileName.equals(currentFile);
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Set the status to "downloading"
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// Downloader events are acted on when they belong to the current file, or when the
				// key also exists in the map now held.
				if (key != null && key.length() > 0 && (isCurrentCache || cache.isInCache(key))) {
					String toPath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.TO_PATH");
					cache.setState(key, CacheStatus.DOWNLOADING);
					// A key that was not pending yet becomes tracked here, which puts it under the
					// pending checks below.
					addPendingDownload(key);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// Make the file available in the cache
				if (key != null && key.length() > 0) {
					boolean serviceWasUsed = false;
					if (isCurrentCache || cache.isInCache(key)) {
						String toPath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.TO_PATH");
						// The file is marked kept and DOWNLOADED before listeners hear of it or
						// autoplay fires.
						cache.setKeepFile(key, true);
						cache.setState(key, CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// NOP
								}
							}
						}
						// Only downloads that came from the current file or are pending here hold
						// a count on activeDownloads, so only they release one.
						if (isCurrentCache || isPendingDownload(key)) {
							serviceWasUsed = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, toPath);
						if (serviceWasUsed) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is handed to AudioCacheUpdater. The
					// updater is started as a foreground service with all of the downloader's
					// extras, plus AUDIO_CACHE_FILENAME, KEY and PATH. A key that also exists in
					// the current map is updated both above and there.
					if (!isCurrentCache) {
						final String toPath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty()
								&& key != null && !key.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							// Let the Updater service update the cache the download belongs to
							Intent updateIntent = new Intent("com.mivorio.dev430593.app453820.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
									AudioCacheUpdater.class);
							// Copy all extras first
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							// Now make sure the minimum extras are there
							updateIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.mivorio.dev430593.app453820.extra.KEY", key);
							updateIntent.putExtra("com.mivorio.dev430593.app453820.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCache || cache.isInCache(key))) {
					// Example: PROGRESS_BYTES 1,250,000 of TOTAL_BYTES 5,000,000 shows a bar a
					// quarter full, with only the file-name part of TO_PATH as text. Both byte
					// counts are narrowed to int for setProgress.
					long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.TO_PATH");
					if (toPath != null) {
						toPath = fileNameOf(toPath);
					} else {
						toPath = "";
					}
					Notification notification = getNotificationBuilder().setContentText(toPath)
							.setProgress((int) max, (int) progress, false).build();
					// The same id as the foreground notification is used, so this update replaces
					// it rather than adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCache || cache.isInCache(key))) {
					cache.setState(key, CacheStatus.CANCELLED);
					boolean serviceWasUsed = false;
					if (isCurrentCache || isPendingDownload(key)) {
						serviceWasUsed = true;
					}
					if (serviceWasUsed) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCache || cache.isInCache(key))) {
					cache.setState(key, CacheStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					// Without a message, the generic ERROR broadcast goes out with an empty FILE
					// extra. With one, the message and the key are sent.
					if (errorMessage == null || errorMessage.length() == 0) {
						broadcastError();
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", key);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					boolean serviceWasUsed = false;
					if (isCurrentCache || isPendingDownload(key)) {
						serviceWasUsed = true;
					}
					if (serviceWasUsed) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * A LocalBroadcastReceiver that listens for Loader broadcasts
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Receives a freshly-loaded cache object and assigns it
				String loadedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (loadedFile != null && loadedFile.length() > 0) {
					// A merge load adopts the loaded map as current. The entries in use are merged
					// into it, it is registered under currentFile, and the loaded file is deleted
					// from app storage. The file is marked not found so loadAndMerge never loads
					// it again, and its name leaves cacheMaps. If no map is registered under the
					// loaded name, nothing is adopted and no LOADED goes out.
					if (intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.MERGE_AND_DELETE", false)) {
						// The loaded file is not the one we're using
						boolean merged = false;
						if (!loadedFile.equals(currentFile)) {
							AudioCacheMap loadedMap = getCacheMap(loadedFile);
							if (loadedMap != null) {
								// Use it to merge with our current cache
								loadedMap.deleteListener = deleteListener;
								loadedMap.statusListener = cacheStatusListener;
								merged = true;
								if (loadedMap != cache && cache != null) {
									loadedMap.mergeFrom(cache);
								}
								cache = loadedMap;
								// Set the cache map with our current file name
								putCacheMap(currentFile, cache);
								// Remove the file that was loaded
								File file = getFileStreamPath(loadedFile);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new MergedFileDeleteCallback(AudioCacheService.this, path)).execute(new String[] { path });
								}
								markNotFound(AudioCacheService.this, loadedFile);
								if (cacheMaps != null) {
									cacheMaps.remove(loadedFile);
								}
							}
						}
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFile);
						}
					} else if (loadedFile.equals(currentFile)) {
						// We wanted this one, merge it with the current file
						switchToFile(loadedFile, true);
						if (loadedFile.equals(queuedFile)) queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						// Let listeners know the cache map changed
						broadcastLoaded(loadedFile);
						loadingFile = "";
					}
				}

			} else if ("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String loadedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Cancel and error results count only for the load tracked in loadingFile. Results
				// of a replaced load are dropped.
				if (loadedFile != null && loadedFile.equals(loadingFile)) {
					broadcastCancelled(loadedFile);
					loadingFile = "";
				}

			} else if ("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String loadedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// A missing file from a merge load is just remembered, so later loadAndMerge calls
				// skip it.
				if (intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, loadedFile);
				} else if (loadedFile != null && loadedFile.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String loadedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Errors from merge loads are not reported.
				if (!intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.MERGE_AND_DELETE", false)
						&& loadedFile != null && loadedFile.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Only the save tracked in savingFile is acted on. lastSaveTime advances only when
				// the saved file is still current, because a parked map saved after a switch says
				// nothing about the map now in use.
				if (savedFile != null && savedFile.equals(savingFile)) {
					if (savedFile.equals(currentFile)) lastSaveTime = System.currentTimeMillis();
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev430593.app453820.extra.FILENAME", savedFile);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFile = "";
					// Load previously-queued loader request
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String savedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (savedFile != null && savedFile.equals(savingFile)) {
					broadcastCancelled(savedFile);
					savingFile = "";
					// Load previously-queued loader request
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String savedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (savedFile != null && savedFile.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles START, SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE. SET_ITEM and unknown actions do
	 * nothing. START_NOT_STICKY asks the system not to recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev430593.app453820.AudioCache.action.START")) {
			// Nothing to do when just started
		} else if (action.equals("com.mivorio.dev430593.app453820.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. With neither set,
			// saveCache gets an empty name and startSaver does nothing.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED, the save runs even when nothing changed.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.mivorio.dev430593.app453820.AudioCache.action.LOAD_CACHE")) {
			// Uses the file name extra, or the current file name if there is none
			String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
				// Use current if no file provided
				fileName = currentFile;
			}
			// startLoader ignores an empty name and a file that is already loading.
			startLoader(fileName);
		} else if (action.equals("com.mivorio.dev430593.app453820.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
			boolean alwaysDownload = intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
			// A missing extra passes null.
			startDownload(key, alwaysDownload, autoplay, intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev430593.app453820.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
			deleteFile(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

}
