/*
 * Checks FileDownloader against download intents built the way a cache would send them, all aimed
 * at one target file in the app cache directory. Each test starts an intent through the rig, waits
 * with rig.await for a broadcast or for the service to stop, and then checks the target file and
 * what the rig recorded. download() reads rig and target, so setUp must run first, and tearDown
 * closes the rig after every test. The two cancel tests rely on the rig's slow path holding the
 * transfer until slowRelease is counted down, so that the cancel arrives while the download is
 * still running.
 */
package com.mivorio.dev430593.app453820;

import static com.mivorio.dev430593.app453820.CacheTestRig.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * FileDownloader's rules, with requests shaped as AudioCacheService sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private CacheTestRig rig;
	private File target;

	@Before
	public void setUp() throws Exception
	{
		rig = new CacheTestRig();
		target = new File(rig.app.getCacheDir(), "episode.mp3");
	}

	@After
	public void tearDown()
	{
		rig.close();
	}

	/**
	 * Every request asks not to overwrite, so a file already at the target is kept, and each
	 * request carries the time at which it was built.
	 */
	private Intent download(String path)
	{
		Intent intent = new Intent(rig.app, FileDownloader.class);
		intent.putExtra(P + "extra.FROM_URI", rig.url(path));
		intent.putExtra(P + "extra.TO_PATH", target.getPath());
		intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra(P + "extra.OVERWRITE", false);
		return intent;
	}

	@Test
	public void anExistingFileCountsAsDownloadedWithoutARequest() throws Exception
	{
		// The target already holds one byte before the start. A length of 1 afterwards and an
		// empty list of Accept headers show that no request went out.
		try (FileOutputStream out = new FileOutputStream(target)) {
			out.write(1);
		}
		rig.start(download("/episode.mp3"));
		rig.await("downloaded", () -> rig.last("FileDownloader.broadcast.DOWNLOADED") != null);

		assertEquals(target.getPath(), rig.last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, target.length());
		assertTrue(rig.acceptHeaders.isEmpty());
	}

	@Test
	public void aFailedResponseIsAnErrorAndLeavesNoFile()
	{
		// The assertions expect the error message to carry the 404 status and no target file to be
		// left behind.
		rig.start(download("/missing.mp3"));
		rig.await("error", () -> rig.last("FileDownloader.broadcast.ERROR") != null);

		assertTrue(rig.last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertFalse(target.exists());
	}

	@Test
	public void aCancelForAnotherDownloadChangesNothing()
	{
		rig.start(download("/slow.mp3"));
		rig.await("progress", () -> rig.last("FileDownloader.broadcast.PROGRESS") != null);

		// The cancel names a different URI, so the slow download must still finish: the full
		// episode length, exactly one DOWNLOADED, and no CANCELLED or ERROR.
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, rig.app, FileDownloader.class);
		cancel.putExtra(P + "extra.FROM_URI", rig.url("/other.mp3"));
		cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
		rig.start(cancel);
		// The held transfer is released only after the cancel has been started, so the cancel is
		// handled while the download is still in progress.
		rig.slowRelease.countDown();
		rig.await("downloader done", () -> !rig.isRunning(FileDownloader.class));

		assertEquals(CacheTestRig.EPISODE.length, target.length());
		assertEquals(1, rig.count("FileDownloader.broadcast.DOWNLOADED"));
		assertNull(rig.last("FileDownloader.broadcast.CANCELLED"));
		assertNull(rig.last("FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void aCancelWithoutExtrasCancelsTheRunningDownload()
	{
		rig.start(download("/slow.mp3"));
		rig.await("progress", () -> rig.last("FileDownloader.broadcast.PROGRESS") != null);

		// No URI: whatever is running is cancelled.
		rig.start(new Intent(FileDownloader.ACTION_CANCEL, null, rig.app, FileDownloader.class));
		rig.slowRelease.countDown();
		rig.await("downloader done", () -> !rig.isRunning(FileDownloader.class));

		// Releasing the transfer after the cancel must end in CANCELLED and never in DOWNLOADED.
		assertNotNull(rig.last("FileDownloader.broadcast.CANCELLED"));
		assertNull(rig.last("FileDownloader.broadcast.DOWNLOADED"));
	}
}
