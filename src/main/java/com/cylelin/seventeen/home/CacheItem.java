/*
 * A mutable record whose fields AudioCacheMap reads and writes under its lock. Statuses are stored
 * in files by name, so renaming a Status constant stops older files from being read.
 */
package com.cylelin.seventeen.home;

/**
 * One entry of an AudioCacheMap: the file an audio URI is downloaded to, and its state.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * The file's name in the map's directory; empty while it has none.
	 */
	public String filename = "";
	public int value;
	public boolean downloaded;
	public Status status = Status.READY;

	/**
	 * An item with nothing set, for keys that the map does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
