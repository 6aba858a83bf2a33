/*
 * Stores one service object and returns it from getService, for direct calls within one process.
 */
package com.cylelin.seventeen.home;

import android.os.Binder;

/**
 * Hands the bound service itself back to a client in the same process.
 */
public class LocalBinder<S> extends Binder {
	private final S service;

	public LocalBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
