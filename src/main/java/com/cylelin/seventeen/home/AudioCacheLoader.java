/*
 * Loads one cache file per request on IntentService's worker thread into a new AudioCacheMap,
 * hands it to AudioCacheService.putCacheMap, and reports the outcome by local broadcast to
 * receivers in this process. read() is also called by AudioCacheUpdater when no map is registered
 * for a file.
 */
package com.cylelin.seventeen.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService.putCacheMap
 * and sends LOADED; a missing file sends FILE_NOT_FOUND and an unreadable one ERROR. Each carries
 * FILENAME and hands MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The new map has no delete listener. try-with-resources closes the stream even when readFrom
	 * throws, and a missing file surfaces as FileNotFoundException from openFileInput.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			cacheMap.readFrom(in);
		}
		return cacheMap;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
		// Starts as ERROR and changes only on success or a missing file. FileNotFoundException is
		// caught first because it is a subclass of IOException and would otherwise fall into the
		// general catch.
		Intent result = new Intent("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.ERROR");
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result.setAction("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			result.setAction("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException e) {
			e.printStackTrace();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cylelin.seventeen.home.extra.FILENAME", filename);
		result.putExtra("com.cylelin.seventeen.home.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.cylelin.seventeen.home.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
