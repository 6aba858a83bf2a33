/*
 * Runs each request on IntentService's single worker thread, so downloads happen one at a time in
 * arrival order. onHandleIntent checks the target, connect() opens and vets the connection, and
 * the copy loop streams bytes to disk while throttled PROGRESS broadcasts report them. The
 * destroyed flag, set on the main thread in onDestroy, is polled by the loop between reads. Every
 * broadcast is built by broadcast() and sent through LocalBroadcastManager.
 */
package com.cylelin.seventeen.home;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH, sending DOWNLOADING, PROGRESS as bytes
 * arrive, and DOWNLOADED; or ERROR with ERROR_MESSAGE, or CANCELLED when the service is destroyed
 * meanwhile, leaving no partial file. Every broadcast carries the request's extras too.
 */
public class FileDownloader extends IntentService {
	/**
	 * volatile because onDestroy writes it on the main thread while the worker thread reads it in
	 * the copy loop.
	 */
	private volatile boolean destroyed;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * The action is the FileDownloader broadcast prefix plus name, such as "PROGRESS". The
	 * request's extras are copied in so receivers can tell which download a broadcast belongs to.
	 */
	private Intent broadcast(Intent request, String name) {
		Intent intent = new Intent("com.cylelin.seventeen.home.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	/**
	 * total comes from getContentLengthLong, which is -1 when the length is unknown, so receivers
	 * must handle a negative total.
	 */
	private void sendProgress(Intent request, long bytes, long total) {
		Intent intent = broadcast(request, "PROGRESS");
		intent.putExtra("com.cylelin.seventeen.home.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.cylelin.seventeen.home.extra.TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Opens the connection and checks the answer: a success, of a type that is not unacceptable.
	 */
	private URLConnection connect(Intent request) throws IOException {
		// For a file URI the connection is not an HttpURLConnection, so the status check is
		// skipped and only the type check applies.
		String fromUri = request.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
		URLConnection connection = new URL(fromUri).openConnection();
		String accept = request.getStringExtra("com.cylelin.seventeen.home.extra.ACCEPT_HEADER");
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (connection instanceof HttpURLConnection) {
			// getResponseCode sends the request. Any code outside 200 to 299, for example 404 or
			// 304, becomes an IOException that is reported as ERROR.
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
		}
		String type = connection.getContentType();
		ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cylelin.seventeen.home.extra.UNACCEPTABLE_MIME_TYPES");
		if (type != null && unacceptable != null
				&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
			throw new IOException("Unacceptable type " + type + " for " + fromUri);
		}
		return connection;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// TO_PATH must be present, because new File(null) throws NullPointerException.
		File file = new File(request.getStringExtra("com.cylelin.seventeen.home.extra.TO_PATH"));
		// An existing file is kept unless OVERWRITE is true. This early ERROR goes out before
		// DOWNLOADING and, unlike later errors, leaves the file in place.
		if (file.exists() && !request.getBooleanExtra("com.cylelin.seventeen.home.extra.OVERWRITE", false)) {
			Intent error = broadcast(request, "ERROR");
			error.putExtra("com.cylelin.seventeen.home.extra.ERROR_MESSAGE", "File exists: " + file);
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
			return;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, "DOWNLOADING"));
		// The result starts as DOWNLOADED and is rewritten to CANCELLED or ERROR. The extras
		// copied from the request stay in either case.
		Intent result = broadcast(request, "DOWNLOADED");
		try {
			URLConnection connection = connect(request);
			long total = connection.getContentLengthLong();
			// FileOutputStream creates the file or truncates it. Both streams are closed before
			// the destroyed check below.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				// destroyed is tested before each read, so a cancel takes effect after at most one
				// more 8192-byte buffer. A read that blocks is not interrupted by the flag.
				for (int n; !destroyed && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					// At most two progress broadcasts a second, so the notification keeps up
					if (System.currentTimeMillis() - reported >= 500) {
						// reported starts at 0, so the first chunk always broadcasts. With chunks
						// arriving at 0, 300 and 600 ms, broadcasts go out at 0 and 600.
						reported = System.currentTimeMillis();
						sendProgress(request, bytes, total);
					}
				}
				// A final PROGRESS with the full count goes out even when the last throttled one
				// was recent, so receivers always see the end total. It is also sent after a
				// cancel.
				sendProgress(request, bytes, total);
			}
			// A cancel ends the loop just as end of stream does, so only this flag tells the two
			// apart.
			if (destroyed) {
				result.setAction("com.cylelin.seventeen.home.FileDownloader.broadcast.CANCELLED");
			}
		} catch (IOException e) {
			result.setAction("com.cylelin.seventeen.home.FileDownloader.broadcast.ERROR");
			result.putExtra("com.cylelin.seventeen.home.extra.ERROR_MESSAGE", e.toString());
		}
		// Any outcome other than DOWNLOADED deletes the target, whether it holds a partial copy
		// or, with OVERWRITE, the previous file. The result of delete is not checked.
		if (!result.getAction().endsWith("DOWNLOADED")) {
			file.delete();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
