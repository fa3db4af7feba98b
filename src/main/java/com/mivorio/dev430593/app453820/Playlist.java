/*
 * Holds an ordered list of audio items with a current index, repeat and shuffle modes and
 * navigation over them, plus a JSON form used to save it. PlaylistExpander assembles a playlist
 * from parallel string arrays, downloading and parsing RSS feeds for feed entries, and build()
 * turns the result into a Playlist. PlaylistLoader saves and loads that JSON in an app-private
 * file. Both helpers keep a volatile state that another thread may set to cancelled, and their
 * synchronized checks keep a late cancel from being overwritten by DONE or FAILED.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast and the one being played. A set builds it from its four track
 * arrays ({@link PlaylistExpander}); its PlaylistManager expands the feed entries of those arrays
 * and keeps the result in an app-private file ({@link PlaylistLoader}).
 * <p>
 * Remote, live and feed entries of the arrays may be relative ("feeds/show.xml"): they are
 * resolved against the base URL setting, the default shared preference {@link #PREF_BASE_URL},
 * so that a run or a test can serve them from its own server.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Where the playlist came from: the set's arrays alone, or their expanded feeds. */
	public enum PlaylistSource { MANUAL, FEED }

	/** Why the playlist moves on: the user asked, or the current track ended. */
	public enum AdvanceMode { MANUAL, AUTO }

	/** Default shared preference holding the base URL of relative remote entries. */
	public static final String PREF_BASE_URL = "BASE_URL";

	/**
	 * Last base URL that readBaseUrl read from preferences; it is volatile because the
	 * two-argument expander constructor that reuses it may run on another thread. It stays null
	 * until isExpandable or the context constructor has run.
	 */
	private static volatile String baseUrlSetting;
	/**
	 * Created lazily by prepare(); next() calls prepare itself before shuffling.
	 */
	private static Random random;

	/** The playlist's key, e.g. "Podcast11628/podcast_playlist_10". */
	public String id;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public String category;
	/** base URL of relative remote entries */
	public String baseUrl;
	/** asset folder of the bundled episodes: the part of the id before its first '/' */
	public String folder;
	/**
	 * Class of the episode screen that shows this playlist ("" if not known), and a part of a
	 * class name that marks such a screen (the simple class name, else the folder).
	 */
	public String className = "";
	public String classNameFragment;
	public PlaylistSource source = PlaylistSource.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** playback state of the service while it holds this playlist */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	Playlist(String id) {
		this.id = id;
		this.folder = folderOf(id);
		// The fragment is the folder when there is one, else the whole id:
		// "Podcast11628/podcast_playlist_10" gives "Podcast11628", "abc" gives "abc", and a null
		// id gives the text "null".
		this.classNameFragment = folder != null && !folder.isEmpty() ? folder : String.valueOf(id);
	}

	/** Sets up what shuffling needs; call before comparing or advancing playlists. */
	public static synchronized void prepare() {
		if (random == null)
			random = new Random();
	}

	/** True if any entry of the arrays is a feed whose episodes must be fetched. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// Called here for its side effect: it refreshes the cached base URL that the two-argument
		// expander constructor uses.
		readBaseUrl(context);
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesResId);
		String[] files = r.getStringArray(filesResId);
		// Only indexes present in both arrays are checked; the extra entries of the longer array
		// are ignored.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.fromCode(types[i]) == AudioItem.Type.FEED && !files[i].trim().isEmpty())
				return true;
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null if there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the item at index, or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Sets the current index; an index outside the list means none (-1). */
	public void setCurrentIndex(int index) {
		// setCurrentIndex(7) on a five-item list leaves the index at -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		// With no current item (-1), isCurrent(-1) is false.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		// Items match by isSameAs, not equals, and the first match wins.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOf(String uri) {
		// A null uri matches nothing, since the loop condition fails at once.
		for (int i = 0; uri != null && i < items.size(); i++)
			if (uri.equals(items.get(i).uri))
				return i;
		return -1;
	}

	/**
	 * Moves to the next item and returns its index, or -1 (staying put) at the end of a list that
	 * doesn't repeat. A track that ends repeats itself under ONE_TRACK; shuffling picks any other
	 * item.
	 */
	public int next(AdvanceMode mode) {
		int size = items.size();
		if (size == 0)
			return -1;
		int index;
		// An automatic advance under ONE_TRACK keeps the index, while a manual next still moves
		// on.
		if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			index = currentIndex;
		else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			prepare();
			// Picks among size - 1 slots and shifts the ones at or past the current index up by
			// one, so the current item is never chosen: with 5 items and current 2, draws 0 to 3
			// give 0, 1, 3 or 4.
			index = random.nextInt(size - 1);
			if (index >= currentIndex && currentIndex != -1)
				index++;
		}
		else if (currentIndex + 1 < size)
			index = currentIndex + 1;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			index = 0;
		else
			return -1;
		// Only reached when a target was found; the -1 return at the end of a sequential list
		// leaves currentIndex unchanged.
		currentIndex = index;
		return index;
	}

	/** Moves to the previous item (the last one after the first under ALL_TRACKS); -1 if none. */
	public int previous() {
		int size = items.size();
		if (size == 0)
			return -1;
		// Under ALL_TRACKS, going back from the first item, or from no item (-1), wraps to the
		// last: size 5 gives 4.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = size - 1;
		else
			return -1;
		return currentIndex;
	}

	/** Same playlist: the same key, whatever its items or position. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** Equal playlist: the same key with the same items in the same order. */
	public boolean isEqualTo(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other))
			return false;
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size())
			return false;
		// Items are compared in order with isSameAs, so the same items reordered are not equal.
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(playlist.items.get(i)))
				return false;
		return true;
	}

	private static String folderOf(String id) {
		if (id == null)
			return null;
		int slash = id.indexOf('/');
		// A slash at index 0, or no slash at all, gives an empty folder rather than null.
		return slash > 0 ? id.substring(0, slash) : "";
	}

	private static String readBaseUrl(Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, null);
		baseUrlSetting = url;
		return url;
	}

	/** An entry with a scheme as it is, a relative one against the base URL. */
	static String resolve(String entry, String baseUrl) {
		// A null entry, an entry containing "://", or a missing base URL leaves the entry
		// unchanged.
		if (entry == null || entry.contains("://") || baseUrl == null || baseUrl.isEmpty())
			return entry;
		try {
			// Standard URL resolution: the entry replaces the base's last path segment, so a base
			// without a trailing slash loses that segment. A malformed base throws
			// MalformedURLException, an IOException, and the entry comes back as it was.
			return new URL(new URL(baseUrl), entry).toString();
		} catch (IOException e) {
			return entry;
		}
	}

	// JSON form, as kept in the playlist file

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		// putOpt leaves out null fields, and fromJson reads missing ones back as null.
		json.putOpt("title", title);
		json.putOpt("author", author);
		json.putOpt("description", description);
		json.putOpt("imageUrl", imageUrl);
		json.putOpt("link", link);
		json.putOpt("category", category);
		json.putOpt("baseUrl", baseUrl);
		json.put("className", className);
		json.put("classNameFragment", classNameFragment);
		json.put("source", source.name());
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		// The index is saved, and fromJson passes it through setCurrentIndex, so an index beyond
		// the restored items becomes -1.
		json.put("currentIndex", currentIndex);
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			JSONObject o = new JSONObject();
			o.put("type", item.type.code());
			o.put("uri", item.uri);
			o.putOpt("title", item.title);
			o.putOpt("description", item.description);
			o.putOpt("artist", item.artist);
			o.putOpt("album", item.album);
			o.putOpt("date", item.date);
			o.put("duration", item.duration);
			array.put(o);
		}
		json.put("items", array);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist(json.getString("id"));
		playlist.title = json.optString("title", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.link = json.optString("link", null);
		playlist.category = json.optString("category", null);
		playlist.baseUrl = json.optString("baseUrl", null);
		playlist.className = json.optString("className", playlist.className);
		playlist.classNameFragment = json.optString("classNameFragment", playlist.classNameFragment);
		// valueOf throws IllegalArgumentException for an unknown name, and load turns that into an
		// IOException.
		playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.MANUAL.name()));
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			AudioItem item = new AudioItem(AudioItem.Type.fromCode(o.getString("type")), o.getString("uri"),
					o.optString("title", null));
			item.description = o.optString("description", null);
			item.artist = o.optString("artist", null);
			item.album = o.optString("album", null);
			item.date = o.optString("date", null);
			// A missing duration reads as 0.
			item.duration = o.optInt("duration");
			playlist.items.add(item);
		}
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}

	/**
	 * Writes a playlist to an app-private file and reads it back with the file's time. A load or
	 * save may be cancelled from another thread by setting {@link #state} to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel set from another thread is seen by the loader's checks.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** time of the loaded file, milliseconds since 1970 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file. Returns early, without a playlist, when cancelled.
		 *
		 * @throws FileNotFoundException if there is no such file
		 * @throws IOException if it can't be read or isn't a playlist
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader that is already cancelled never starts and keeps the state CANCELLED.
			if (!start())
				return;
			File file = context.getFileStreamPath(filename);
			if (!file.isFile()) {
				fail();
				// The FileNotFoundException is thrown outside the try below, so it is not wrapped;
				// fail() runs first.
				throw new FileNotFoundException(file.getPath());
			}
			// The file's time is recorded before reading, even if the read is then cancelled or
			// fails.
			timestamp = file.lastModified();
			try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[8192];
				int n;
				while ((n = reader.read(buffer)) != -1) {
					// A cancel between chunks returns with no playlist and leaves the state
					// CANCELLED.
					if (isCancelled())
						return;
					text.append(buffer, 0, n);
				}
				Playlist loaded = fromJson(new JSONObject(text.toString()));
				// Checking once more under the lock keeps a cancel that arrived during parsing
				// from being replaced by DONE.
				synchronized (this) {
					if (isCancelled())
						return;
					playlist = loaded;
					state = LoaderState.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException("not a playlist file: " + filename, e);
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		/** The playlist that was loaded (or given to save), or null. */
		public Playlist getPlaylist(Context context) {
			// The context is not used.
			return playlist;
		}

		/** Writes the playlist to the file, replacing it only once the whole text is written. */
		public void save(Context context, String filename) throws IOException {
			if (!start())
				return;
			File file = context.getFileStreamPath(filename);
			// Writing to "<name>.tmp" and then renaming means a failed or cancelled save leaves
			// the previous file untouched.
			File temp = new File(file.getPath() + ".tmp");
			try {
				// A loader made with the no-argument constructor has no playlist: toJson then
				// throws a NullPointerException, which the catch below marks FAILED and turns into
				// an IOException.
				String text = playlist.toJson().toString();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
					writer.write(text);
				}
				synchronized (this) {
					if (isCancelled()) {
						temp.delete();
						return;
					}
					// A failed rename throws inside the lock; the catch below deletes the temp
					// file and marks the save FAILED.
					if (!temp.renameTo(file))
						throw new IOException("can't write " + file);
					state = LoaderState.DONE;
				}
			} catch (JSONException | IOException | RuntimeException e) {
				temp.delete();
				fail();
				// JSON and runtime exceptions are wrapped, so callers only have to handle
				// IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		private synchronized boolean start() {
			if (isCancelled())
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void fail() {
			// A cancel is never turned into FAILED.
			if (!isCancelled())
				state = LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist from a set's four parallel track arrays (files, titles, descriptions,
	 * types). A screen builds it from the array resources with {@link #addTracks}; the
	 * PlaylistManager {@link #expand}s the arrays, which replaces each feed entry by the episodes
	 * of the podcast feed (RSS) that it names, downloaded on the caller's thread.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private static final int TIMEOUT_MILLIS = 15000;

		/** the playlist's key, see {@link Playlist#id} */
		public String path;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public String category;
		public String baseUrl;
		/** episode screen class; sets className and classNameFragment of the playlist */
		public String itemClassName;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		/**
		 * The feed request in flight; it is volatile so cancel() on another thread can disconnect
		 * it.
		 */
		private volatile HttpURLConnection connection;

		/** A builder for a screen; relative entries use the base URL setting. */
		public PlaylistExpander(Context context) {
			baseUrl = readBaseUrl(context);
		}

		/** An expander of the playlist with this key and title. */
		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
			// Takes the cached base URL, so it is null unless readBaseUrl has already run.
			this.baseUrl = baseUrlSetting;
		}

		/** Adds the entries of the four array resources; feed entries are left for expanding. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources r = context.getResources();
			try {
				add(r.getStringArray(filesResId), r.getStringArray(titlesResId),
						r.getStringArray(descriptionsResId), r.getStringArray(typesResId), false);
			} catch (IOException | XmlPullParserException e) {
				throw new IllegalStateException(e); // only reading a feed throws
			}
			return this;
		}

		/**
		 * Adds the entries of the arrays, each feed entry replaced by its feed's episodes. A feed
		 * that can't be fetched or read fails the whole expansion ({@link #build} gives null).
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			synchronized (this) {
				// An expander cancelled before it began adds nothing, and build() then returns
				// null.
				if (state == State.CANCELLED)
					return this;
				state = State.RUNNING;
			}
			try {
				add(files, titles, descriptions, types, true);
				finish(State.DONE);
			} catch (IOException | XmlPullParserException e) {
				// A failed feed leaves the entries added before it in the list, but FAILED makes
				// build() return null.
				e.printStackTrace();
				finish(State.FAILED);
			}
			return this;
		}

		/** The playlist, or null if expanding failed or was cancelled. */
		public Playlist build() {
			// PENDING still builds, which is how a screen that only called addTracks gets its
			// playlist.
			if (state == State.FAILED || state == State.CANCELLED)
				return null;
			Playlist playlist = new Playlist(path);
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.baseUrl = baseUrl;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (itemClassName != null) {
				playlist.className = itemClassName;
				// The fragment is the simple class name: "a.b.EpisodeActivity" gives
				// "EpisodeActivity", and a name without dots is used whole.
				playlist.classNameFragment = itemClassName.substring(itemClassName.lastIndexOf('.') + 1);
			}
			playlist.items.addAll(items);
			return playlist;
		}

		/** Stops an expansion; safe from any thread. */
		public void cancel() {
			// The state is set before disconnecting, so if disconnecting makes readFeed's read
			// throw, that IOException is seen as a cancel and swallowed.
			state = State.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		private synchronized void finish(State end) {
			// As with fail() in the loader, a cancel is never overwritten.
			if (state != State.CANCELLED)
				state = end;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds)
				throws IOException, XmlPullParserException {
			// The files array sets the length; shorter titles, descriptions or types arrays yield
			// null at the missing indexes through at().
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.fromCode(at(types, i));
				String file = files[i].trim();
				// Blank file entries are skipped entirely, so array indexes and playlist positions
				// need not line up.
				if (file.isEmpty())
					continue;
				if (type == AudioItem.Type.FEED) {
					if (expandFeeds) {
						// Any expanded feed marks the whole playlist as FEED.
						source = PlaylistSource.FEED;
						readFeed(resolve(file, baseUrl));
					}
					// Without expanding, feed entries add nothing.
					continue;
				}
				// Asset and local file entries keep their path as given; every other non-feed type
				// is resolved against the base URL.
				if (type != AudioItem.Type.ASSET && type != AudioItem.Type.FILE)
					file = resolve(file, baseUrl);
				AudioItem item = new AudioItem(type, file, at(titles, i));
				item.description = at(descriptions, i);
				items.add(item);
			}
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : null;
		}

		/** Adds the episodes (items with an enclosure) of the RSS feed at url. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Published before any network access so that cancel() can reach it.
			connection = c;
			try {
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				// Only 200 is accepted; any other status fails the expansion.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("feed " + url + ": HTTP " + c.getResponseCode());
				try (InputStream in = c.getInputStream()) {
					XmlPullParser parser = Xml.newPullParser();
					// With namespaces off, prefixed tags keep names such as "itunes:image", which
					// is what the comparisons below match.
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					// A null encoding lets the parser take it from the XML declaration or the
					// stream.
					parser.setInput(in, null);
					parseFeed(parser, url);
				}
			} catch (IOException e) {
				// An IOException after a cancel ends the feed quietly instead of failing the
				// expansion.
				if (isCancelled())
					return;
				throw e;
			} finally {
				// The field is cleared before disconnecting, so a later cancel() does not touch a
				// finished connection.
				connection = null;
				c.disconnect();
			}
		}

		private void parseFeed(XmlPullParser parser, String feedUrl) throws IOException, XmlPullParserException {
			AudioItem item = null;
			String channelImage = null;
			boolean inImage = false;
			int event;
			// Position is tracked by two flags: item is non-null between <item> and </item>, and
			// inImage is true inside a channel-level <image>, which keeps that image's title and
			// link from overwriting the channel's.
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !isCancelled()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						item = new AudioItem(AudioItem.Type.REMOTE, null, null);
					} else if ("image".equals(name) && item == null) {
						inImage = true;
					} else if ("enclosure".equals(name) && item != null) {
						// Enclosure URLs are resolved against the feed URL, so relative ones work;
						// a missing url attribute leaves the uri null.
						item.uri = resolve(parser.getAttributeValue(null, "url"), feedUrl);
					} else if ("itunes:image".equals(name) && item == null && channelImage == null) {
						// Only the first channel-level itunes:image is kept, but an <image><url>
						// seen later still replaces it.
						channelImage = parser.getAttributeValue(null, "href");
					} else if (item != null) {
						readItemField(parser, name, item);
					} else if (!inImage) {
						readChannelField(parser, name);
					} else if ("url".equals(name)) {
						channelImage = parser.nextText();
					}
				} else if (event == XmlPullParser.END_TAG) {
					if ("item".equals(name)) {
						// Items without an enclosure URL are dropped.
						if (item.uri != null && !item.uri.isEmpty())
							items.add(item);
						item = null;
					} else if ("image".equals(name)) {
						inImage = false;
					}
				}
			}
			// The feed's image replaces imageUrl only when the feed had one.
			if (channelImage != null)
				imageUrl = channelImage;
		}

		private void readChannelField(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
			// Title and category keep a value that is already set, whether from the constructor or
			// an earlier tag; description, link and author take the last one seen.
			if ("title".equals(name) && title == null)
				title = parser.nextText().trim();
			else if ("description".equals(name))
				description = parser.nextText().trim();
			else if ("link".equals(name))
				link = parser.nextText().trim();
			else if ("category".equals(name) && category == null)
				category = parser.nextText().trim();
			else if ("itunes:author".equals(name) || "author".equals(name))
				author = parser.nextText().trim();
		}

		private static void readItemField(XmlPullParser parser, String name, AudioItem item)
				throws IOException, XmlPullParserException {
			if ("title".equals(name))
				item.title = parser.nextText().trim();
			else if ("description".equals(name) || ("itunes:summary".equals(name) && item.description == null))
				item.description = parser.nextText().trim();
			else if ("pubDate".equals(name))
				item.date = parser.nextText().trim();
			else if ("itunes:author".equals(name) || "author".equals(name))
				item.artist = parser.nextText().trim();
			else if ("itunes:duration".equals(name))
				item.duration = parseDuration(parser.nextText());
		}

		/** Seconds of an itunes:duration, "ss", "mm:ss" or "hh:mm:ss"; 0 if unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each part multiplies the total by 60: "1:02:03" gives ((1)*60 + 2)*60 + 3 =
				// 3723.
				for (String part : text.trim().split(":"))
					seconds = seconds * 60 + Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				// Any non-integer part, an empty text or a decimal such as "12.5" gives 0.
				return 0;
			}
			return seconds;
		}
	}
}
