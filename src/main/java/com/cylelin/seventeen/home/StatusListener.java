/*
 * Callback taking a cache item's file key and its new status.
 */
package com.cylelin.seventeen.home;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
	void onStatusChanged(String file, CacheItem.Status status);
}
