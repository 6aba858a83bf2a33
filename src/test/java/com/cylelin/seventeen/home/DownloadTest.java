/*
 * Runs real downloads against an HTTP server on localhost that answers .mp3 paths with a fixed
 * byte pattern as audio/mpeg, .html paths with a small page, and anything else with 404. Each
 * request's path and Accept header are recorded, so tests can count fetches and check what the
 * client asked for. The tests go through the service's intents and bound API, checking the file on
 * disk, the cache entry, broadcasts, the notification and the saved cache file. After each test,
 * services are stopped, the network policy is allowed again and the server is shut down.
 */
package com.cylelin.seventeen.home;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.cylelin.seventeen.home.AudioCacheServiceTest.EXTRA;
import static com.cylelin.seventeen.home.AudioCacheServiceTest.bind;
import static com.cylelin.seventeen.home.AudioCacheServiceTest.extra;
import static com.cylelin.seventeen.home.AudioCacheServiceTest.intent;
import static com.cylelin.seventeen.home.AudioCacheServiceTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from a server on this machine: .mp3 paths answer audio, .html paths a page, the rest 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * 20000 bytes filled with (byte) i in serve, so a byte-for-byte compare catches a truncated,
	 * shifted or reordered write.
	 */
	private static final byte[] SONG = new byte[20000];
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the real one back from the server.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.endsWith(".mp3") || path.endsWith(".html")) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		// Filled after start, but before any test sends a request.
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
	}

	@After
	public void stop() {
		StartService.stopAll();
		// The network policy is static, so a test that disallows it would otherwise block the
		// downloads of later tests.
		NetworkPolicy.setAllowed(true);
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadsIntoTheCacheAndSavesIt() throws Exception {
		AudioCacheService service = StartService.service(AudioCacheService.class);
		service.setCurrentFile("downloads.cache", false);
		StartService.runUntilIdle();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = new ArrayList<>();
		// The receiver snapshots the download notification at every progress broadcast, so the
		// last snapshot shows the final progress.
		IntentFilter progress = new IntentFilter("com.cylelin.seventeen.home.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, progress);
		// The service is expected to send this intent when the download finishes, which the "play"
		// broadcast check confirms.
		PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

		run(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/song.mp3"))
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

		assertEquals(url("/song.mp3"), extra("DOWNLOADING", "FROM_URI"));
		assertEquals(url("/song.mp3"), extra("DOWNLOADED", "FROM_URI"));
		String path = extra("DOWNLOADED", "TO_PATH");
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals("/song.mp3 audio/*", requests.get(0));
		assertTrue(service.isDownloaded(url("/song.mp3")));
		assertEquals(path, service.getPath(url("/song.mp3")));
		assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
		Notification last = shown.get(shown.size() - 1);
		// The final progress equals the full 20000 bytes, and the text is the file name taken from
		// the URL.
		assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("song.mp3", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(service).isForegroundStopped());
		// A finished download also saves the current cache file.
		assertEquals("downloads.cache", extra("SAVED", "FILENAME"));
	}

	@Test
	public void cachedFilesAreFetchedAgainOnlyWhenOverwritten() {
		AudioCacheApi api = bind();
		assertTrue(api.download(url("/song.mp3")));
		StartService.runUntilIdle();
		String path = api.getPath(url("/song.mp3"));

		// A second download of a cached URL makes no request: it broadcasts ALREADY_IN_CACHE with
		// the same path, and the request count stays 1.
		assertTrue(api.download(url("/song.mp3")));
		StartService.runUntilIdle();
		assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
		assertTrue(shadowOf((AudioCacheService) api).isForegroundStopped());
		assertEquals(1, requests.size());

		// Only this call, with its first flag true, fetches the file again: the count rises to 2
		// and the entry is still downloaded with its file present.
		assertTrue(api.enqueueDownload(url("/song.mp3"), true, false, null));
		StartService.runUntilIdle();
		assertEquals(2, requests.size());
		assertTrue(api.isDownloaded(url("/song.mp3")));
		assertTrue(new File(api.getPath(url("/song.mp3"))).exists());
	}

	@Test
	public void unacceptableAnswersAreErrors() throws Exception {
		AudioCacheApi api = bind();
		// An HTML page (wrong content type) and a 404 both end as ERROR, with the entry marked
		// ERROR and no file left behind.
		for (String path : new String[] {"/page.html", "/missing.ogg"}) {
			StartService.broadcasts.clear();
			api.download(url(path));
			StartService.runUntilIdle();
			assertNotNull(StartService.last(AudioCacheServiceTest.BROADCAST + "ERROR"));
			assertEquals(CacheItem.Status.ERROR, api.getCacheItem(url(path)).status);
			assertFalse(new File(api.getPath(url(path))).exists());
		}

		// The downloader keeps a file that is there already
		File existing = File.createTempFile("existing", ".mp3");
		// FileDownloader called directly with a target that already exists reports an error
		// message and leaves the empty file untouched.
		run(new Intent(context, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", url("/song.mp3"))
				.putExtra(EXTRA + "TO_PATH", existing.getPath()));
		assertNotNull(StartService.last("com.cylelin.seventeen.home.FileDownloader.broadcast.ERROR")
				.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(0, existing.length());
	}

	@Test
	public void deletesCachedFiles() {
		AudioCacheApi api = bind();
		api.download(url("/song.mp3"));
		StartService.runUntilIdle();
		String path = api.getPath(url("/song.mp3"));

		// DELETE removes the file, reports both the URL and the path, and clears the downloaded
		// flag.
		run(intent("DELETE").putExtra(EXTRA + "FROM_URI", url("/song.mp3")));

		assertFalse(new File(path).exists());
		assertEquals(url("/song.mp3"), extra("DELETED", "FROM_URI"));
		assertEquals(path, extra("DELETED", "TO_PATH"));
		assertFalse(api.isDownloaded(url("/song.mp3")));
	}

	@Test
	public void networkPolicyRefusesDownloadsAndDeletes() {
		AudioCacheApi api = bind();
		api.download(url("/song.mp3"));
		StartService.runUntilIdle();
		// With the network disallowed, deleteCachedFile returns false and keeps the file, and
		// DOWNLOAD makes no request and adds no entry.
		NetworkPolicy.setAllowed(false);

		assertFalse(api.deleteCachedFile(url("/song.mp3")));
		assertTrue(new File(api.getPath(url("/song.mp3"))).exists());
		run(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/other.mp3")));
		assertEquals(1, requests.size());
		assertFalse(api.contains(url("/other.mp3")));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		AudioCacheService service = StartService.service(AudioCacheService.class);
		service.setCurrentFile("first.cache", false);
		StartService.runUntilIdle();
		service.download(url("/song.mp3"));
		// The switch comes before the queued download runs, yet its result is written to
		// first.cache rather than the new current map, without an AudioCacheUpdater error.
		service.setCurrentFile("second.cache", false);
		StartService.runUntilIdle();

		assertEquals(url("/song.mp3"), extra("DOWNLOADED", "FROM_URI"));
		assertFalse(service.contains(url("/song.mp3")));
		assertTrue(AudioCacheLoader.read(context, "first.cache").isDownloaded(url("/song.mp3")));
		assertNull(StartService.last("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.ERROR"));
	}
}
