/*
 * Handles only SET_DOWNLOADED; any other action returns without a broadcast. It updates the
 * registered map when there is one, so the change shows to its other holders. Otherwise it updates
 * a map read from the file. In both cases it writes the file back through AudioCacheSaver.write.
 */
package com.cylelin.seventeen.home;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in that file's map (the registered one, else the one read from the file),
 * writes the file, and sends SAVED, or ERROR when it can't. The request's extras ride along.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.cylelin.seventeen.home.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cylelin.seventeen.home.extra.KEY");
		String path = intent.getStringExtra("com.cylelin.seventeen.home.extra.PATH");
		Intent result = new Intent("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = AudioCacheLoader.read(this, filename);
			}
			// setFilename clears downloaded, so setDownloaded must come after it. Only the last
			// component of PATH is kept, because the map rebuilds full paths from its own
			// directory. A changed name deletes the entry's old file.
			cacheMap.setFilename(key, new File(path).getName());
			cacheMap.setDownloaded(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cacheMap);
			result.setAction("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.SAVED");
		} catch (IOException e) {
			e.printStackTrace();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers can match the result by KEY, PATH and
		// AUDIO_CACHE_FILENAME.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
