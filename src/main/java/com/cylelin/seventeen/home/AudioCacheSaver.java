/*
 * Persists one registered AudioCacheMap per request on IntentService's worker thread, looking the
 * map up by the FILENAME extra through AudioCacheService.getCacheMap. write() and enterForeground
 * are shared with AudioCacheUpdater, so both services write the same format and show a foreground
 * notification while they run.
 */
package com.cylelin.seventeen.home;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file among the app's
 * files, and sends SAVED or ERROR with FILENAME. It is started with startForegroundService, so it
 * enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		enterForeground(this);
	}

	/**
	 * Shows the service's notification on AudioCacheService's "audio_cache" channel, with an id of
	 * the service's own, so that it never replaces the download progress notification.
	 */
	static void enterForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		// The id is the same on every start of a given class, so a later start of the same service
		// reuses its notification.
		service.startForeground(service.getClass().getName().hashCode(), notification);
	}

	/**
	 * MODE_PRIVATE replaces the file's content. try-with-resources closes the stream, which
	 * flushes the buffer, even when writeTo throws.
	 */
	static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			cacheMap.writeTo(out);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
		// writeTo holds the map's lock for the whole write, so setters on other threads wait until
		// it finishes.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		Intent result = new Intent("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.ERROR");
		// With no map registered under the name, the file is left untouched and ERROR is sent.
		if (cacheMap != null) {
			try {
				write(this, filename, cacheMap);
				result.setAction("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cylelin.seventeen.home.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
