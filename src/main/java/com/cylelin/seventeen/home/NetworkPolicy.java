/*
 * One static volatile flag: every thread sees the latest setting, and only this package can change
 * it.
 */
package com.cylelin.seventeen.home;

/**
 * Whether downloading and deleting cached files may go ahead. Allowed unless switched off.
 */
public class NetworkPolicy {
	private static volatile boolean allowed = true;

	public static boolean isAllowed() {
		return allowed;
	}

	static void setAllowed(boolean allowed) {
		NetworkPolicy.allowed = allowed;
	}
}
