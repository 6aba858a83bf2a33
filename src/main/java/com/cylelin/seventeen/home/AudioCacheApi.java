/*
 * Declares what can be done with audio cache entries keyed by a file string: per-entry setters,
 * queries, and requests to download or delete. Only the signatures appear here, so their behavior
 * rests with the implementer.
 */
package com.cylelin.seventeen.home;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheApi {
	void setStatusListener(StatusListener listener);

	void setValue(String file, int value);

	void setDownloaded(String file, boolean downloaded);

	void setStatus(String file, CacheItem.Status status);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String url);

	boolean deleteCachedFile(String file);

	CacheItem getCacheItem(String file);

	boolean contains(String file);

	boolean isDownloaded(String file);

	String getPath(String file);
}
