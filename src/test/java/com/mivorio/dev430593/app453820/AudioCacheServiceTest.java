/*
 * Exercises AudioCacheService end to end under Robolectric through CacheTestRig, which starts the
 * services that the code asks for, records local broadcasts and serves episodes over local HTTP.
 * Each test calls the bound service, then uses rig.await to wait for a named broadcast before it
 * checks cache state, files on disk and the foreground notification. Setup always binds the
 * service and points it at a cache file that does not exist yet, so every test starts from an
 * empty map, with the resulting ERROR broadcast cleared. tearDown resets the static cache maps so
 * that tests share no state.
 */
package com.mivorio.dev430593.app453820;

import static com.mivorio.dev430593.app453820.CacheTestRig.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The cache jobs as the screens drive them: AudioCacheService started with its START intent and
 * bound, the downloader and the cache file services run as the system runs started services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private CacheTestRig rig;
	private AudioCacheService acs;

	@Before
	public void setUp() throws Exception
	{
		rig = new CacheTestRig();
		Intent start = new Intent(P + "AudioCache.action.START", null, rig.app, AudioCacheService.class);
		// onBind returns a ServiceBinder whose serviceReference leads back to the service object,
		// so the tests call its methods directly rather than through intents.
		acs = (AudioCacheService) ((ServiceBinder<?>) rig.start(start).get().onBind(start)).serviceReference.get();
		// As the list screen does on connect. There is no cache file yet.
		acs.setCurrentFile("audio_cache.dat");
		// The missing file is reported as an ERROR broadcast. Clearing the list afterwards keeps
		// that broadcast away from the tests' last() lookups.
		rig.await("missing cache file reported", () -> rig.last("AudioCache.broadcast.ERROR") != null);
		rig.broadcasts.clear();
	}

	@After
	public void tearDown()
	{
		rig.close();
	}

	private String download()
	{
		String uri = rig.url("/episode.mp3");
		// The request must be accepted. The helper then blocks until DOWNLOADED, so a caller gets
		// an episode already in the cache, served from the fast /episode.mp3 path.
		assertTrue(acs.download(uri, false));
		rig.await("download", () -> rig.last("AudioCache.broadcast.DOWNLOADED") != null);
		return uri;
	}

	@Test
	public void downloadsIntoTheCacheWithProgressThenPlaysAndSavesTheCache() throws Exception
	{
		String uri = rig.url("/slow.mp3");
		// This PendingIntent should be fired once the download completes. Its action is looked for
		// later among the broadcasts that the app sent.
		PendingIntent play = PendingIntent.getBroadcast(rig.app, 7, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// As the list screen's "download and play" does.
		assertTrue(acs.startDownload(uri, false, true, play));
		// Straight after the call the item is only QUEUED. It becomes DOWNLOADING once the
		// downloader service runs inside rig.await.
		assertEquals(CacheStatus.QUEUED, acs.getState(uri));

		// /slow.mp3 sends half of the 6 MiB episode and then waits on slowRelease, so the download
		// is held midway. The 3 MiB that arrive include at least one 2 MiB progress report, hence
		// the >= 2 << 20 check.
		rig.await("progress", () -> rig.last("FileDownloader.broadcast.PROGRESS") != null);
		assertEquals(CacheStatus.DOWNLOADING, acs.getState(uri));
		Intent progress = rig.last("FileDownloader.broadcast.PROGRESS");
		assertEquals(CacheTestRig.EPISODE.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2 << 20);
		// The notification's progress maximum matches the 6 MiB length that the server declares
		// for the response.
		Notification notification = shadowOf((NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		assertEquals(CacheTestRig.EPISODE.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("audio/*", rig.acceptHeaders.get(0));

		// Releasing the latch lets the server send the second half, so the download can finish.
		rig.slowRelease.countDown();
		rig.await("download", () -> rig.last("AudioCache.broadcast.DOWNLOADED") != null);
		assertTrue(acs.isDownloaded(uri));
		assertEquals(CacheStatus.DOWNLOADED, acs.getState(uri));
		String path = rig.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertEquals(acs.getFilePath(uri), path);
		assertArrayEquals(CacheTestRig.EPISODE, Files.readAllBytes(new File(path).toPath()));
		// The PendingIntent handed to startDownload was fired after the download: its action is
		// the first broadcast the app sent.
		assertEquals(P + "test.PLAY", shadowOf(rig.app).getBroadcastIntents().get(0).getAction());
		// With no download running, the service has left the foreground.
		assertTrue(shadowOf(acs).isForegroundStopped());

		// A finished download changes the cache, so the service writes audio_cache.dat without
		// being asked and reports SAVED.
		rig.await("cache saved", () -> rig.last("AudioCache.broadcast.SAVED") != null);
		assertTrue(rig.app.getFileStreamPath("audio_cache.dat").exists());
	}

	@Test
	public void anEpisodeAlreadyInTheCacheIsNotDownloadedAgain()
	{
		String uri = download();
		// The number of HTTP requests so far. If it is unchanged at the end, the second call never
		// reached the server.
		int requests = rig.acceptHeaders.size();

		assertTrue(acs.download(uri, false));
		rig.await("already in cache", () -> rig.last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
		assertEquals(acs.getFilePath(uri), rig.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// A repeated request answers ALREADY_IN_CACHE with the same path, and the state then reads
		// READY rather than DOWNLOADED.
		assertEquals(CacheStatus.READY, acs.getState(uri));
		assertEquals(requests, rig.acceptHeaders.size());
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile()
	{
		String uri = rig.url("/slow.mp3");
		acs.download(uri, false);
		rig.await("progress", () -> rig.last("FileDownloader.broadcast.PROGRESS") != null);
		assertEquals(CacheStatus.DOWNLOADING, acs.getState(uri));
		// The partial file already exists while the slow server holds the transfer.
		File partial = new File(acs.getFilePath(uri));
		assertTrue(partial.exists());

		acs.cancelDownload(uri);
		rig.await("cancelled", () -> rig.last("FileDownloader.broadcast.CANCELLED") != null);
		// The server is released only after CANCELLED has been seen. The blocked transfer can then
		// end, and after that the partial file must be gone.
		rig.slowRelease.countDown();
		rig.await("partial file removed", () -> !partial.exists());
		assertEquals(CacheStatus.CANCELLED, acs.getState(uri));
		assertFalse(acs.isDownloaded(uri));
		assertNull(rig.last("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile()
	{
		String uri = download();
		File file = new File(acs.getFilePath(uri));

		// As the episode screen does when the service is not bound.
		Intent delete = new Intent(P + "AudioCache.action.DELETE", null, rig.app, AudioCacheService.class);
		delete.putExtra(P + "extra.FROM_URI", uri);
		rig.app.startService(delete);
		rig.await("deleted", () -> rig.last("AudioCache.broadcast.DELETED") != null);

		assertEquals(uri, rig.last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(acs.isDownloaded(uri));
		// After a deletion the state returns to READY.
		assertEquals(CacheStatus.READY, acs.getState(uri));
	}

	@Test
	public void theCacheIsSavedAndLoadedBack()
	{
		String uri = rig.url("/episode.mp3");
		// Gives the map an entry to carry through a save and a reload: progress 42000 in state
		// PAUSED.
		acs.setProgressWithState(uri, 42000, CacheStatus.PAUSED);
		// As the list screen does in onStop.
		AudioCacheService.saveCacheIfChanged(rig.app, acs);
		rig.await("saved", () -> rig.last("AudioCache.broadcast.SAVED") != null);

		// The app ends and starts again.
		rig.stop(AudioCacheService.class);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		Intent start = new Intent(P + "AudioCache.action.START", null, rig.app, AudioCacheService.class);
		AudioCacheService fresh = rig.<AudioCacheService>start(start).get();
		fresh.setCurrentFile("audio_cache.dat");
		rig.await("loaded", () -> rig.last("AudioCache.broadcast.LOADED") != null);

		assertEquals(42000, fresh.getProgress(uri));
		assertEquals(CacheStatus.PAUSED, fresh.getState(uri));
	}

	@Test
	public void aNewFileChangedWhileTheOldOneSavesIsSavedToo()
	{
		// The switch saves the old file; the new one changes before that save ends.
		acs.setCurrentFile("Podcast11628_cache.dat");
		acs.setProgressWithState(rig.url("/episode.mp3"), 42000, CacheStatus.PAUSED);
		rig.await("old file saved", () -> rig.last("AudioCache.broadcast.SAVED") != null);
		assertEquals("audio_cache.dat", rig.last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		AudioCacheService.saveCacheIfChanged(rig.app, acs);
		// saveCacheIfChanged works by starting a service, so a started intent is queued rather
		// than the file being written inline.
		assertNotNull(shadowOf(rig.app).peekNextStartedService());
		// Two SAVED broadcasts in all: the old file's, then the new file's, each carrying its own
		// FILENAME extra.
		rig.await("new file saved", () -> rig.count("AudioCache.broadcast.SAVED") == 2);
		assertEquals("Podcast11628_cache.dat", rig.last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
	}

	@Test
	public void anOldCacheFileIsMergedAndDeletedAndAMissingOneIsNotAskedForAgain() throws Exception
	{
		String uri = rig.url("/old.mp3");
		// Writes a cache file under the old name holding one progress entry, 1234, for a separate
		// URI.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setProgress(uri, 1234);
		try (FileOutputStream out = rig.app.openFileOutput("Podcast11628_cache.dat", Context.MODE_PRIVATE)) {
			old.write(out);
		}
		// An entry already in the current map shows that the merge keeps it alongside the loaded
		// one.
		acs.setProgress(rig.url("/episode.mp3"), 5);

		acs.loadAndMerge("Podcast11628_cache.dat");
		rig.await("merged", () -> rig.last("AudioCache.broadcast.LOADED") != null);
		assertEquals(1234, acs.getProgress(uri));
		assertEquals(5, acs.getProgress(rig.url("/episode.mp3")));
		// Once its entries are merged, the old file is deleted.
		rig.await("old file deleted", () -> !rig.app.getFileStreamPath("Podcast11628_cache.dat").exists());

		acs.loadAndMerge("Podcast11628_cache.dat");
		// A second merge of the now-missing file starts no service at all.
		assertNull(shadowOf(rig.app).getNextStartedService());
	}

	@Test
	public void anUnacceptableContentTypeIsAnErrorWithItsMessage()
	{
		// /page.mp3 answers 200 with text/html, so the download is rejected by its content type.
		String uri = rig.url("/page.mp3");
		acs.download(uri, false);
		rig.await("error", () -> rig.last("AudioCache.broadcast.ERROR") != null);

		Intent error = rig.last("AudioCache.broadcast.ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
		assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(CacheStatus.ERROR, acs.getState(uri));
		// The rejected download leaves no file behind.
		assertFalse(new File(acs.getFilePath(uri)).exists());
		assertTrue(shadowOf(acs).isForegroundStopped());
	}
}
