/*
 * Runs SetRingtoneService under Robolectric and checks what it leaves behind: the broadcast it
 * sends, the default sound RingtoneManager then reports, and the MediaStore row and bytes behind
 * that default. A loopback HTTP server started before each test serves the remote episode. A
 * receiver on the local broadcast manager records which of the two result actions arrived. The
 * setSound helper starts the service and polls the main looper until that record is set. One test
 * registers a minimal media provider and forces the path used before Android 10, to check that an
 * episode set twice keeps its file.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Six bytes used as episode content: they are served for ep1.mp3 and written to the local
	 * file, then compared byte for byte with what the default sound reads back.
	 */
	private static final byte[] AUDIO = {73, 68, 51, 4, 0, 0};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String result;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the tests read it back with
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/episodes/ep1.mp3", exchange -> {
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.start();
		// The action strings match the service's constants. The category is required because the
		// service adds CATEGORY_DEFAULT to each result intent, and a filter must list every
		// category an intent carries.
		IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps the part after the last dot, so ...SetRingtoneService.ERROR gives ERROR.
				result = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			}
		}, filter);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Starts the service as the episode lists do and waits for its broadcast. */
	private String setSound(AudioItem item, String folder, int type) throws Exception {
		// Cleared so that a broadcast from an earlier call cannot pass for this one.
		result = null;
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
		// startCommand hands the intent to the IntentService, which handles it on its own worker
		// thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each time
		// so the local broadcast is delivered; null means no result came in time.
		for (int i = 0; i < 500 && result == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	@Test
	public void aBundledRemoteOrLocalEpisodeBecomesTheRingtoneNotificationOrAlarmSound() throws Exception {
		File local = folder.newFile("local.mp3");
		Files.write(local.toPath(), AUDIO);
		AudioItem[] items = {
				new AudioItem(AudioItem.Type.ASSET, "episode1.wav", "Episode 1"),
				new AudioItem(AudioItem.Type.REMOTE, "http://127.0.0.1:" + server.getAddress().getPort() + "/episodes/ep1.mp3", "Episode 2"),
				new AudioItem(AudioItem.Type.FILE, local.getAbsolutePath(), "Episode 3")};
		// The asset is read from Podcast11628/episode1.wav because the service puts a non-empty
		// folder and a slash before an asset's uri.
		byte[][] audio = {readAll(context.getAssets().open("Podcast11628/episode1.wav")), AUDIO, AUDIO};
		// Each expected display name is the last path segment of the item's uri, so the remote URL
		// gives ep1.mp3.
		String[] names = {"episode1.wav", "ep1.mp3", "local.mp3"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		ContentResolver resolver = context.getContentResolver();
		for (int i = 0; i < types.length; i++) {
			// Item i is set as type i: the bundled asset as the ringtone, the remote file as the
			// notification sound, and the local file as the alarm.
			assertEquals("RINGTONE_SET", setSound(items[i], "Podcast11628", types[i]));

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (InputStream in = resolver.openInputStream(sound)) {
				assertArrayEquals(audio[i], readAll(in));
			}
			try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.TITLE,
					MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flags[i]},
					null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(items[i].title, row.getString(0));
				assertTrue(row.getString(1).startsWith(folders[i])); // "Ringtones/" on a device
				assertEquals(names[i], row.getString(2));
				// The type's flag column was stored as true and reads back as 1.
				assertEquals(1, row.getInt(3));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}

	@Test
	public void anEpisodeThatCannotBeCopiedLeavesTheDefaultAndReportsAnError() throws Exception {
		// There is no such asset, so opening it throws before anything is inserted.
		AudioItem item = new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing");

		assertEquals("ERROR", setSound(item, "Podcast11628", RingtoneManager.TYPE_ALARM));
		// setActualDefaultRingtoneUri is never reached, so the alarm default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void anEpisodeSetAgainBeforeAndroid10KeepsItsFile() throws Exception {
		// Forces the service to take its file-path branch, the one used below Android 10.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		// As the media provider before Android 10 does, deleting a row also deletes its file.
		Set<String> paths = new HashSet<>();
		// A minimal media provider that tracks only DATA paths. Insert records the path and
		// returns an id equal to the number of paths held. Delete drops the path and deletes its
		// file.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
				return ContentUris.withAppendedId(uri, paths.size());
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return paths.remove(args[0]) && new File(args[0]).delete() ? 1 : 0;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		AudioItem item = new AudioItem(AudioItem.Type.ASSET, "episode1.wav", "Episode 1");
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode1.wav");

		// On the first call no row matches, so delete removes nothing before the copy is written
		// and inserted.
		assertEquals("RINGTONE_SET", setSound(item, "Podcast11628", RingtoneManager.TYPE_RINGTONE));
		// Setting the same episode again exercises the delete: the file compared below was removed
		// with the first row and written anew by the second copy.
		assertEquals("RINGTONE_SET", setSound(item, "Podcast11628", RingtoneManager.TYPE_RINGTONE));
		assertArrayEquals(readAll(context.getAssets().open("Podcast11628/episode1.wav")), Files.readAllBytes(file.toPath()));
	}
}
