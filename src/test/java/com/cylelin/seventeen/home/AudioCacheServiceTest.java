/*
 * Tests the audio cache service through its bound API and through its intent actions, with
 * StartService starting services, running queued work until idle, recording broadcasts and
 * stopping everything after each test. The static helpers build action intents from a name, run
 * them to idle, and read string extras from the last broadcast of a name; DownloadTest reuses
 * them. Most tests first set a current cache file and run to idle so that the load has finished
 * before entries are changed.
 */
package com.cylelin.seventeen.home;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes that the helpers join to a short name, so "SAVE_CACHE" becomes the full action and
	 * "FILENAME" the full extra key.
	 */
	static final String ACTION = "com.cylelin.seventeen.home.AudioCache.action.";
	static final String BROADCAST = "com.cylelin.seventeen.home.AudioCache.broadcast.";
	static final String EXTRA = "com.cylelin.seventeen.home.extra.";
	private static final String FIRST = "http://localhost/first.mp3";
	private static final String SECOND = "http://localhost/second.mp3";
	private final Application context = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		// Stopping every service here keeps one test's running service and queued work out of the
		// next.
		StartService.stopAll();
	}

	/**
	 * Binds to the running service as a client does, through onBind's LocalBinder.
	 */
	static AudioCacheApi bind() {
		AudioCacheService service = StartService.service(AudioCacheService.class);
		// onBind returns a LocalBinder whose service is the AudioCacheService itself, which is why
		// DownloadTest can cast the API back to the service.
		return (AudioCacheApi) ((LocalBinder<?>) service.onBind(new Intent(service, AudioCacheService.class))).getService();
	}

	static Intent intent(String action) {
		// Sets both the action and the explicit service class, so the intent reaches
		// AudioCacheService and its action picks the work.
		return new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
	}

	static void run(Intent intent) {
		StartService.start(intent);
		// Running to idle means the broadcasts the assertions read have already been sent.
		StartService.runUntilIdle();
	}

	static String extra(String broadcast, String name) {
		// StartService.last returns null when no broadcast of that name was sent, so this then
		// fails with a NullPointerException instead of returning null.
		return StartService.last(BROADCAST + broadcast).getStringExtra(EXTRA + name);
	}

	@Test
	public void boundClientWorksOnTheCurrentMap() {
		AudioCacheApi api = bind();
		List<String> heard = new ArrayList<>();
		// Only setStatus reaches the listener: after setValue, setDownloaded and setStatus it
		// holds the single entry "FIRST QUEUED".
		api.setStatusListener((file, status) -> heard.add(file + " " + status));
		api.setValue(FIRST, 7);
		api.setDownloaded(FIRST, true);
		api.setStatus(FIRST, CacheItem.Status.QUEUED);
		StartService.runUntilIdle();

		CacheItem item = api.getCacheItem(FIRST);
		assertEquals(asList(7, true, CacheItem.Status.QUEUED), asList(item.value, item.downloaded, item.status));
		assertTrue(api.contains(FIRST) && api.isDownloaded(FIRST));
		assertFalse(api.contains(SECOND) || api.isDownloaded(SECOND));
		// An entry whose filename was never set gives an empty path, not null.
		assertEquals("", api.getPath(FIRST));
		assertEquals(asList(FIRST + " QUEUED"), heard);
		assertEquals(asList(FIRST, "QUEUED"), asList(extra("STATUS_CHANGE", "FILE"), extra("STATUS_CHANGE", "STATUS")));
	}

	@Test
	public void setCurrentFileLoadsTheFileAndKeepsTheEntriesInMemory() {
		AudioCacheService service = StartService.service(AudioCacheService.class);
		AudioCacheApi api = bind();
		service.setCurrentFile("current.cache", false);
		StartService.runUntilIdle();
		// Loading a cache file that does not exist yet broadcasts ERROR.
		assertNotNull(StartService.last(BROADCAST + "ERROR"));
		api.setDownloaded(FIRST, true);
		run(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "current.cache"));

		// Clearing the shared in-memory map for this name makes the next setCurrentFile read the
		// saved file again.
		AudioCacheService.putCacheMap("current.cache", null);
		service.setCurrentFile("current.cache", false);
		api.setValue(SECOND, 3);
		// The load is still queued here, so FIRST is not yet downloaded; after it runs, FIRST
		// comes from the file and SECOND, set meanwhile, keeps value 3.
		assertFalse(api.isDownloaded(FIRST));
		StartService.runUntilIdle();

		assertEquals("current.cache", extra("LOADED", "FILENAME"));
		assertTrue(api.isDownloaded(FIRST));
		assertEquals(3, api.getCacheItem(SECOND).value);
	}

	@Test
	public void savesAndLoadsTheCache() throws Exception {
		AudioCacheService service = StartService.service(AudioCacheService.class);
		AudioCacheApi api = bind();
		service.setCurrentFile("saved.cache", false);
		StartService.runUntilIdle();
		api.setValue(FIRST, 5);
		api.setDownloaded(FIRST, true);
		run(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
		assertEquals("saved.cache", extra("SAVED", "FILENAME"));

		// Nothing changed since the save
		StartService.broadcasts.clear();
		// With no FILENAME this saves the current file, and with ONLY_IF_CHANGED an unchanged map
		// sends no SAVED broadcast.
		run(intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertNull(StartService.last(BROADCAST + "SAVED"));

		run(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
		assertNotNull(StartService.last(BROADCAST + "ERROR"));

		// The loaded entry replaces the one changed in memory
		api.setValue(FIRST, 9);
		// Without FILENAME the current file "saved.cache" is reloaded, so FIRST's value 9 is
		// replaced by the saved 5.
		run(intent("LOAD_CACHE"));
		assertEquals("saved.cache", extra("LOADED", "FILENAME"));
		assertEquals(5, api.getCacheItem(FIRST).value);

		// isDirty() compares times in milliseconds
		Thread.sleep(5);
		api.setStatus(FIRST, CacheItem.Status.QUEUED);
		// Stopping the service writes the changed map to its file, which the read below checks.
		StartService.stop(AudioCacheService.class);
		StartService.runUntilIdle();
		assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(context, "saved.cache").getItem(FIRST).status);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() {
		AudioCacheService service = StartService.service(AudioCacheService.class);
		AudioCacheApi api = bind();
		service.setCurrentFile("old.cache", false);
		StartService.runUntilIdle();
		api.setDownloaded(FIRST, true);
		run(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "old.cache"));
		service.setCurrentFile("main.cache", false);
		api.setDownloaded(SECOND, true);
		StartService.runUntilIdle();

		// Sent to AudioCacheLoader directly: old.cache is folded into the current map of
		// main.cache, then its file is deleted and the name is recorded as not found.
		run(new Intent(context, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "old.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));

		assertEquals("old.cache", extra("LOADED", "FILENAME"));
		assertTrue(api.isDownloaded(FIRST) && api.isDownloaded(SECOND));
		assertFalse(context.getFileStreamPath("old.cache").exists());
		assertTrue(AudioCacheService.isNotFound(context, "old.cache"));
	}

	@Test
	public void cacheMapKeepsFilesApartAndMergesDownloadedEntries() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The listener receives the key, the deleted file's path and whether the delete succeeded.
		AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
		// The name comes from the last path segment, decoded, with the space turned into an
		// underscore and the query dropped.
		assertEquals("My_Song.mp3", map.createFilename("http://host/dir/My%20Song.mp3?x=1"));
		map.setFilename(FIRST, "My_Song.mp3");
		map.setDownloaded(FIRST, true);
		// Taken by an entry, then by a file in the directory
		assertEquals("My_Song-1.mp3", map.createFilename("http://other/My%20Song.mp3"));
		File file = new File(map.getPath(FIRST));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// A new map has no entries, yet still gets "-1" because "My_Song.mp3" now exists in the
		// cache directory.
		assertEquals("My_Song-1.mp3", new AudioCacheMap(null).createFilename("http://other/My%20Song.mp3"));

		// Renaming a downloaded entry deletes its old file, clears downloaded and reports one
		// successful delete.
		map.setFilename(FIRST, "new.mp3");
		assertFalse(file.exists() || map.isDownloaded(FIRST));
		assertEquals(asList(FIRST + " " + file.getPath() + " true"), deleted);

		AudioCacheMap other = new AudioCacheMap(null);
		other.setFilename(FIRST, "other.mp3");
		other.setDownloaded(FIRST, true);
		other.setValue(SECOND, 2);
		map.setDownloaded(SECOND, true);
		// In a merge a downloaded entry wins: FIRST takes other's downloaded "other.mp3", while
		// SECOND keeps this map's downloaded entry and its value 0 rather than other's 2.
		map.merge(other);
		assertTrue(map.getPath(FIRST).endsWith("other.mp3") && map.isDownloaded(FIRST));
		assertTrue(map.isDownloaded(SECOND));
		assertEquals(0, map.getItem(SECOND).value);
	}
}
