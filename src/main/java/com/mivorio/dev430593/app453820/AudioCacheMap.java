/*
 * Keeps per-episode cache records (status, playback position, file name, downloaded flag) in an
 * access-ordered LinkedHashMap capped at maxSize. When an insert goes past the cap, the least
 * recently used record is evicted and its downloaded file is handed to FileDeleteTask for
 * deletion. read and write store the map in a versioned binary layout, and mergeFrom combines a
 * map that was read with one already in memory. Nearly every method synchronizes on the map;
 * setState calls its status listener outside the lock, and deleteListener hears of deletions only
 * through FileDeleteTask's callback.
 */
package com.mivorio.dev430593.app453820;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per episode uri, at most maxSize of them. The least recently used
 * item goes first when the map is full, and its downloaded file is deleted with it. The files lie
 * in one directory on external storage; items hold only their names there.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String filePath, boolean result);
	}

	/**
	 * A placeholder that holds nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * read rejects any file whose first int differs from this value, so any change to the layout
	 * in write needs a new value here.
	 */
	private static final int FILE_VERSION = 1;

	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// The third argument, true, makes the map access-ordered: a get moves an entry to the end
		// just as a put does. Lookups such as getState and getProgress therefore also count as use
		// when the eldest entry is chosen.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Runs after each insert. Example: with maxSize 3, adding a 4th distinct key makes
				// size() 4, which is above 3, so the eldest entry is evicted and removed.
				if (size() <= AudioCacheMap.this.maxSize) {
					return false;
				}
				// Runs inside a put, while the caller still holds this map's lock; only the file
				// deletion is handed off.
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(final String key, CacheItem item)
	{
		// Records without a kept file, or with an empty file name, have nothing on disk to delete.
		if (item.downloaded && item.fileName.length() > 0) {
			// The file name is passed to getFilePath, which resolves it inside the cache directory
			// unless a key with the same text exists.
			final String path = getFilePath(item.fileName);
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleteResult(boolean result)
				{
					if (deleteListener != null) deleteListener.onDeleted(key, path, result);
				}
			}).execute(path);
		}
	}

	private CacheItem obtain(String key)
	{
		// Get-or-create. Creating a record can evict the least recently used one when the map is
		// full.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Takes over all items of the other map; where both hold a key, the other map's item wins,
	 * except that a downloaded file of this map is kept if the other item has none.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Also locks the other map, so that its items can't change while they are being iterated.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				// Example: this map's record has a downloaded file and the other's record has
				// none, so this record keeps its file name and downloaded flag and takes only the
				// other's status and progress. In every other case the other map's CacheItem
				// object itself is stored, so both maps share it, and the insert may evict once
				// past maxSize.
				if (mine != null && mine.downloaded && !theirs.downloaded) {
					mine.status = theirs.status;
					mine.progress = theirs.progress;
				} else {
					items.put(entry.getKey(), theirs);
				}
			}
		}
	}

	public synchronized CacheStatus getState(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key reports NONE and does not create a record.
		return item != null ? item.status : CacheStatus.NONE;
	}

	/**
	 * Tells the status listener when the status changes.
	 */
	public void setState(String key, CacheStatus status)
	{
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is called after the lock is released and read once into a local, so it
		// can't turn null between the check and the call.
		StatusListener listener = statusListener;
		if (changed && listener != null) listener.onStatusChanged(key, status);
	}

	/**
	 * The saved playback position in milliseconds, -1 when unknown.
	 */
	public synchronized int getProgress(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	public void setProgressWithState(String key, int progress, CacheStatus status)
	{
		setProgress(key, progress);
		setState(key, status);
	}

	public synchronized boolean isInCache(String key)
	{
		// A null key always gives false, even though LinkedHashMap itself accepts null keys.
		return key != null && items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized void setKeepFile(String key, boolean keep)
	{
		// Sets only the flag; the file name is set separately through setFilePath.
		obtain(key).downloaded = keep;
	}

	/**
	 * A copy of the item, or an empty item for an unknown key.
	 */
	public synchronized CacheItem getCacheItem(String key)
	{
		CacheItem item = items.get(key);
		// Returns a detached copy, so callers can read its fields without holding this map's lock.
		CacheItem copy = new CacheItem();
		if (item != null) {
			copy.status = item.status;
			copy.fileName = item.fileName;
			copy.downloaded = item.downloaded;
			copy.progress = item.progress;
		}
		return copy;
	}

	public String getDirectory()
	{
		// Resolved again on every call from the external storage root.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev430593.app453820/cache/audio").getPath();
	}

	/**
	 * The absolute path of a key's file, or of a file name in the cache directory; empty when the
	 * key has no file.
	 */
	public synchronized String getFilePath(String keyOrFileName)
	{
		if (keyOrFileName == null) return "";
		CacheItem item = items.get(keyOrFileName);
		// Example: a known key whose file name is ab_ep.mp3 gives directory/ab_ep.mp3. A string
		// that is not a key is treated as a file name itself. A known key with an empty file name
		// gives "".
		String name = item != null ? item.fileName : keyOrFileName;
		return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	/**
	 * A path in the cache directory for the key's file, named after the uri and its hash.
	 */
	public String createFilePath(String key)
	{
		// The hex hash prefix keeps two uris apart when URLUtil guesses the same file name for
		// both of them.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getPath();
	}

	public synchronized void setFilePath(String key, String filePath)
	{
		// Only the last path segment is stored, so getFilePath later rebuilds the path inside
		// getDirectory() whatever directory was given.
		obtain(key).fileName = new File(filePath).getName();
	}

	/**
	 * The key whose file has the given path, empty when none has.
	 */
	public synchronized String getCacheKey(String filePath)
	{
		// A linear scan; iterating entrySet does not change the access order.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			String name = entry.getValue().fileName;
			if (name.length() > 0 && new File(getDirectory(), name).getPath().equals(filePath)) {
				return entry.getKey();
			}
		}
		return "";
	}

	synchronized void write(OutputStream stream) throws IOException
	{
		// Layout: a version int and a count int, then for each item its key, status name and file
		// name as UTF strings, the downloaded flag as a boolean and the progress as an int. The
		// caller owns the stream and closes it.
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// Stored by constant name, so reordering the CacheStatus constants still leaves old
			// files readable.
			out.writeUTF(item.status.name());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
		out.flush();
	}

	static AudioCacheMap read(InputStream stream, int maxSize) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		// A file with another version fails as an IOException, which the loader reports as ERROR.
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version");
		}
		// If the file holds more items than maxSize, the earliest ones read are evicted during the
		// loop, their downloaded files are deleted, and no listener is told.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			try {
				item.status = CacheStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// An unknown status name is turned into an IOException, so callers handle a single
				// failure type.
				throw new IOException("Bad cache status", e);
			}
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}
}
