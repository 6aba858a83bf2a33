/*
 * Keeps the audio cache map for the current cache file in memory and coordinates the helper
 * services that download, load, save and update it. Work goes out as intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their results come back as local
 * broadcasts to four receivers registered in onCreate. The service then re-broadcasts its own
 * AudioCache events to clients. Maps pass between this service and the loader or saver through the
 * static registry, keyed by file name. The receivers share several pieces of state: the download
 * counter, the pending URL set, the saving, loading and queued file names, and the use and save
 * timestamps. When the counter drops to zero, the map is saved if it changed and the foreground
 * notification is removed.
 */
package com.cylelin.seventeen.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Set to the current time on every item status change, on a merge and on a load; isDirty
	 * compares it with lastSavedTime.
	 */
	private long lastUsedTime;
	private long lastSavedTime;
	/**
	 * Number of downloads that hold the foreground notification; each finishing path decrements it
	 * and clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file whose map is in cacheMap; set by setCurrentFile and used as the
	 * default for the save and load actions.
	 */
	String currentFilename = "";
	/**
	 * A non-empty name here is loaded as soon as the running save ends, whatever its outcome;
	 * loadFile clears it when it starts that same file.
	 */
	private String queuedFilename = "";
	// URIs of downloads this service is still waiting for
	private Set<String> pendingUrls;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the file the saver is working on; saver broadcasts for any other name are ignored,
	 * and startSaving skips a request for this same name.
	 */
	private String savingFile;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file the loader is working on; loadFile will not start a second load of the same
	 * name.
	 */
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private StatusListener listener;
	/**
	 * Turns delete results reported by the map into a DELETED broadcast, or into an ERROR
	 * broadcast carrying a formatted message.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map of the current cache file; it is swapped for a loaded or merged map by setCurrentFile
	 * and by the loader receiver.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Each item status change marks the map as used, so isDirty turns true, and is both broadcast
	 * locally and passed on to the external listener if one is set.
	 */
	private StatusListener itemListener = new StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.Status status) {
			lastUsedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cylelin.seventeen.home.extra.STATUS", status.name());
			intent.putExtra("com.cylelin.seventeen.home.extra.FILE", file);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(file, status);
			}
		}
	};
	/**
	 * Registry of maps keyed by cache file name, shared by all instances and created lazily; it is
	 * a ConcurrentHashMap, which tolerates access from other threads.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Handles the saver's three outcomes; each one clears savingFile and then starts any queued
	 * load, but only SAVED advances lastSavedTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
				// A result for a file other than the one being saved is dropped, so a late result
				// cannot clear a newer save.
				if (filename != null && filename.equals(savingFile)) {
					// Set to now so that isDirty stays false until the next status change raises
					// lastUsedTime past this value.
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cylelin.seventeen.home.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// The queued load starts only after savingFile is cleared, so a load never
					// overlaps the save it waited for.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Ignores a null or empty file name; a null map removes the entry, so callers can use this
	 * both to register a map and to unregister it.
	 */
	public static void putCacheMap(String file, AudioCacheMap cacheMap) {
		if (file != null && file.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				audioCacheMaps.put(file, cacheMap);
			} else {
				audioCacheMaps.remove(file);
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes under the key "notfound_" plus the name; an empty
	 * name gives false, and the name must not be null because length() is called on it.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean(
						"notfound_" + filename,
						false
				);
			}
		}
		return result;
	}

	/**
	 * Saves the current map to currentFilename only when something changed after the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Registers the map under the file name before starting the saver, so the saver can fetch it
	 * with getCacheMap; ContextCompat picks startForegroundService on API 26 and above and
	 * startService below that.
	 */
	private void startSaving(String file, AudioCacheMap cacheMap) {
		if (file != null && file.length() > 0 && cacheMap != null && !file.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(file, cacheMap);
			intent.putExtra("com.cylelin.seventeen.home.extra.FILENAME", file);
			savingFile = file;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when no map
	 * exists under that name.
	 */
	public static AudioCacheMap getCacheMap(String file) {
		AudioCacheMap cacheMap = null;
		if (file != null && file.length() > 0 && audioCacheMaps != null) {
			cacheMap = audioCacheMaps.get(file);
		}
		return cacheMap;
	}

	/**
	 * apply() writes the preference in the background, and the in-memory value is visible to
	 * isNotFound at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * For example, a status change at 1000 ms after a save at 900 ms makes the map dirty; a save
	 * at 1200 ms clears it again.
	 */
	private boolean isDirty() {
		return lastUsedTime > lastSavedTime;
	}

	/**
	 * Built once and reused for both the foreground notification and the progress updates; its
	 * "audio_cache" channel is created in onCreate on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				this.getApplicationContext(),
				"audio_cache"
			)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * The set is created on first use and set back to null when it empties, so isPending checks
	 * for null first; adding a URI twice keeps one entry.
	 */
	private void addPending(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * The AUDIO_CACHE_FILENAME extra names the cache file the download was started for, and a
	 * match with currentFilename makes the event belong to this map; events for other files are
	 * still handled when their URI appears in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.AUDIO_CACHE_FILENAME");
			boolean currentCacheMap = filename != null && filename.equals(currentFilename);
			if ("com.cylelin.seventeen.home.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// A URI from another cache file that the current map does not hold is ignored
					// here.
					if (currentCacheMap || cacheMap.contains(uri)) {
						String path = intent.getStringExtra("com.cylelin.seventeen.home.extra.TO_PATH");
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
						// Recording the URI as pending makes the later DOWNLOADED, CANCELLED or
						// ERROR event decrement the counter for it.
						addPending(uri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.cylelin.seventeen.home.extra.FROM_URI", uri);
						downloadingIntent.putExtra("com.cylelin.seventeen.home.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.cylelin.seventeen.home.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCacheMap || cacheMap.contains(uri)) {
						String path = intent.getStringExtra("com.cylelin.seventeen.home.extra.TO_PATH");
						// The item is flagged as downloaded before its status change is broadcast
						// through itemListener, so listeners reacting to DOWNLOADED see the flag
						// already set.
						cacheMap.setDownloaded(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						// The downloader echoes back the autoplay flag and PendingIntent it was
						// given; a PendingIntent that was already cancelled is skipped silently.
						if (intent.getBooleanExtra("com.cylelin.seventeen.home.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.cylelin.seventeen.home.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}
						// Computed before the URI leaves pendingUrls, because isPending would be
						// false once it has been removed.
						boolean decrement = currentCacheMap || isPending(uri);
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(uri, path);
						if (decrement) {
							activeDownloads--;
							// Clamping keeps the counter at zero if there are more finishing
							// events than starts; the save runs before the foreground notification
							// is taken down.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The updater records the download in the other file's stored cache; for a URI
					// the current map also holds, both the in-memory update above and this update
					// take place.
					if (!currentCacheMap) {
						// the download belongs to another cache file, let the updater record it there
						String path = intent.getStringExtra("com.cylelin.seventeen.home.extra.TO_PATH");
						if (filename != null && filename.length() > 0) {
							if (uri != null && uri.length() > 0) {
								if (path != null && path.length() > 0) {
									Intent updaterIntent = new Intent(
										"com.cylelin.seventeen.home.AudioCacheUpdater.action.SET_DOWNLOADED",
										null,
										getApplicationContext(),
										AudioCacheUpdater.class
									);
									// All the downloader's extras, autoplay included, are copied
									// first, and the three puts that follow override any keys of
									// the same name.
									updaterIntent.putExtras(intent.getExtras());
									updaterIntent.putExtra("com.cylelin.seventeen.home.extra.AUDIO_CACHE_FILENAME", filename);
									updaterIntent.putExtra("com.cylelin.seventeen.home.extra.KEY", uri);
									updaterIntent.putExtra("com.cylelin.seventeen.home.extra.PATH", path);
									ContextCompat.startForegroundService(
										AudioCacheService.this,
										updaterIntent
									);
								}
							}
						}
					}
				}
			} else if ("com.cylelin.seventeen.home.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// A progress event only updates the notification; it does not touch the map or the
				// counter.
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCacheMap || cacheMap.contains(uri)) {
						// Both values default to 0 when the extra is absent.
						long progress = intent.getLongExtra("com.cylelin.seventeen.home.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.cylelin.seventeen.home.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.cylelin.seventeen.home.extra.TO_PATH");
						// show only the file name part of the path
						if (path == null) {
							path = "";
						} else {
							// Example: "/sdcard/cache/a1.mp3" becomes "a1.mp3"; a backslash is
							// looked for only when there is no forward slash, and a path with
							// neither is kept whole.
							int i = path.lastIndexOf('/');
							if (i < 0) {
								i = path.lastIndexOf('\\');
							}
							if (i >= 0) {
								path = path.substring(i + 1);
							}
						}
						// The long byte counts are cast to int for setProgress, which takes int
						// arguments.
						Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int)max, (int)progress, false)
								.build();
						// Uses the same id as startForeground in enqueueDownload, so this update
						// replaces the foreground notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.cylelin.seventeen.home.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCacheMap || cacheMap.contains(uri)) {
						// Marks the item as cancelled even when this service is not counting the
						// download.
						cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
						// Only downloads of the current file, or ones this service recorded as
						// pending, were counted, so only they decrement the counter.
						if (currentCacheMap || isPending(uri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(uri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.cylelin.seventeen.home.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCacheMap || cacheMap.contains(uri)) {
						cacheMap.setStatus(uri, CacheItem.Status.ERROR);
						// A non-empty message is forwarded with the URI; otherwise a generic ERROR
						// with an empty FILE extra is sent.
						String message = intent.getStringExtra("com.cylelin.seventeen.home.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(uri, message);
						} else {
							broadcastError();
						}
						if (currentCacheMap || isPending(uri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(uri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the outcome of the SET_DOWNLOADED requests forwarded for other cache files; the KEY
	 * extra carries the downloaded URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.cylelin.seventeen.home.extra.PATH");
					if (intent.getBooleanExtra("com.cylelin.seventeen.home.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cylelin.seventeen.home.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// A pending URI frees its counter slot here; a URI that is not pending only
					// gets the DOWNLOADED broadcast.
					if (isPending(uri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(uri, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update only releases the counter; no broadcast is sent.
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// An update error is likewise not broadcast; it only releases the counter for a
				// pending URI.
				String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra: folding another
	 * file's cache into the current one, or plainly loading the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.cylelin.seventeen.home.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one, then drop the loaded file
						if (!filename.equals(currentFilename)) {
							// The loader leaves its result in the static registry under the loaded
							// file's name, so a missing entry means there is nothing to merge.
							AudioCacheMap cache = getCacheMap(filename);
							if (cache != null) {
								// Listeners are attached before the merge so that status changes
								// during the merge reach this service.
								cache.deleteListener = mapListener;
								cache.statusListener = itemListener;
								// merge is called on the loaded map with the current map as its
								// argument, and then the loaded map becomes the current map under
								// currentFilename.
								if (cache != cacheMap && cacheMap != null) {
									cache.merge(cacheMap);
								}
								cacheMap = cache;
								putCacheMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the loader read the file from.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete runs in the background, and its result is not
									// acted on here.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									});
									task.execute(path);
								}
								// Flags the merged file so that isNotFound reports it from now on.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (audioCacheMaps != null) {
										audioCacheMaps.remove(filename);
									}
								}
								// Marks the merged map as changed so that the next save-if-changed
								// writes it under currentFilename.
								lastUsedTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// A plain load is applied only if that file is still current; a result for
						// a file switched away from in the meantime is dropped, though that file
						// no longer counts as loading. setCurrentFile
						// picks up the map the loader placed in the registry and merges in the
						// entries already held in memory.
						if (filename.equals(currentFilename)) {
							// Passing true merges the entries already in memory into the map the
							// loader supplied.
							setCurrentFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
							lastUsedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						} else if (filename.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}
			} else if ("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
				// Only a cancel for the file being loaded is reported and clears loadingFile.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
				// In merge mode a missing file is only flagged, without a broadcast; in plain mode
				// it is reported as an error for the file being loaded.
				if (intent.getBooleanExtra("com.cylelin.seventeen.home.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
				// Errors from merge-mode loads are ignored; only a plain load of the file in
				// progress is reported.
				if (!intent.getBooleanExtra("com.cylelin.seventeen.home.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that holds this service, which clients reach through the
		// AudioCacheApi methods.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 onward; the low-importance, badge-free,
		// silent channel keeps the download notification unobtrusive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map, or the shared EMPTY map, is replaced by a fresh one so that setting the
		// status listener below never writes into the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = itemListener;
		// Each receiver is registered only when its field is null, so a second onCreate on the
		// same instance does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cylelin.seventeen.home.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.cylelin.seventeen.home.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.cylelin.seventeen.home.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.cylelin.seventeen.home.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.cylelin.seventeen.home.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.cylelin.seventeen.home.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Clears any saving name left over, so the first save request is not rejected as a
			// duplicate.
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.cylelin.seventeen.home.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.cylelin.seventeen.home.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM have no action of their own; starting the service with them only runs
		// onCreate if needed.
		String action = intent.getAction();
		if ("com.cylelin.seventeen.home.AudioCache.action.START".equals(action)) {
		} else if ("com.cylelin.seventeen.home.AudioCache.action.SAVE_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
			// An absent or empty FILENAME extra falls back to the current file; if both are empty,
			// startSaving ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.cylelin.seventeen.home.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED true with an unchanged map skips the save; false saves
			// unconditionally.
			if (!onlyIfChanged || isDirty()) {
				save(filename);
			}
		} else if ("com.cylelin.seventeen.home.AudioCache.action.LOAD_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.cylelin.seventeen.home.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Same fallback as for saving; loadFile ignores an empty name or a file that is
			// already loading.
			loadFile(filename);
		} else if ("com.cylelin.seventeen.home.AudioCache.action.SET_ITEM".equals(action)) {
		} else if ("com.cylelin.seventeen.home.AudioCache.action.DOWNLOAD".equals(action)) {
			String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cylelin.seventeen.home.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cylelin.seventeen.home.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cylelin.seventeen.home.extra.AUTOPLAY_INTENT");
			enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if ("com.cylelin.seventeen.home.AudioCache.action.DELETE".equals(action)) {
			String uri = intent.getStringExtra("com.cylelin.seventeen.home.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// After the process is killed, the service is not recreated unless new start intents
		// arrive.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so broadcasts that arrive during teardown are no
		// longer handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the saving name before saveIfChanged lets the final save start even if an
			// earlier save of the same file was still running.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save runs after unregistration, so its result broadcast is not received by
		// this instance.
		saveIfChanged();
		if (cacheMap != null) {
			// The map can stay in the static registry after the service is gone, so its listeners
			// are detached to stop it calling back into this service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	public final void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * This setter and the other delegating methods below do nothing, or return a default, once
	 * onDestroy has cleared the map.
	 */
	public final void setValue(String file, int value) {
		if (cacheMap != null) {
			cacheMap.setValue(file, value);
		}
	}

	/**
	 * If the registry has no map for the file, a fresh map is registered and a load is started;
	 * the loader's LOADED broadcast then calls this method again with merging on. Otherwise the
	 * registered map is reused with this service's listeners.
	 */
	final void setCurrentFile(String file, boolean mergeAndDelete) {
		AudioCacheMap cache = getCacheMap(file);
		if (cache == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemListener;
			putCacheMap(file, cacheMap);
			loadFile(file);
		} else {
			cache.deleteListener = mapListener;
			cache.statusListener = itemListener;
			if (mergeAndDelete && cacheMap != null) {
				// Skipping the merge when both are the same object keeps a map from being merged
				// into itself.
				if (cache != cacheMap) {
					cache.merge(cacheMap);
				}
			}
			cacheMap = cache;
		}
		// Set last, so that loader broadcasts arriving afterwards compare against the new name.
		currentFilename = file;
	}

	public final void setDownloaded(String file, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(file, downloaded);
		}
	}

	public final void setStatus(String file, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(file, status);
		}
	}

	/**
	 * A URI that is already pending is reported as accepted without starting a second download.
	 * Otherwise the counter is raised and the service enters the foreground before any other
	 * check, and both are undone when no download was started. The method returns false when the
	 * map is gone, the URI is empty, or NetworkPolicy disallows downloading.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean requestSuccessful = false;
		if (isPending(fromUri)) {
			requestSuccessful = true;
		} else {
			// The shared builder may still show the name of an earlier file, so the text is
			// cleared before going into the foreground.
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			if (cacheMap != null) {
				if (fromUri != null && fromUri.length() > 0) {
					boolean downloadNeeded = false;
					if (!overwrite) {
						if (cacheMap.isDownloaded(fromUri)) {
							String path = cacheMap.getPath(fromUri);
							// The path comes from the map; the file has to still exist on disk for
							// the cached copy to be reused.
							boolean exists = (new File(path)).exists();
							if (exists) {
								// Example: with the counter at 0, it goes to 1 and the service
								// enters the foreground; the file is already cached, nothing is
								// made pending, and the check below brings the counter back to 0
								// and stops the foreground.
								cacheMap.setStatus(fromUri, CacheItem.Status.READY);
								Intent intent = new Intent();
								intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.ALREADY_IN_CACHE");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.cylelin.seventeen.home.extra.FROM_URI", fromUri);
								intent.putExtra("com.cylelin.seventeen.home.extra.TO_PATH", path);
								broadcastManager.sendBroadcast(intent);
								requestSuccessful = true;
							} else {
								downloadNeeded = true;
							}
						} else {
							downloadNeeded = true;
						}
					} else {
						downloadNeeded = true;
					}
					if (downloadNeeded) {
						if (NetworkPolicy.isAllowed()) {
							cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
							File path = new File(cacheMap.getDirectory());
							// The result of mkdirs is not checked; it also returns false when the
							// directory already exists.
							path.mkdirs();
							// The new name is stored before getPath is read, so TO_PATH points at
							// the newly created file.
							String filename = cacheMap.createFilename(fromUri);
							cacheMap.setFilename(fromUri, filename);
							Intent intent = new Intent(this, FileDownloader.class);
							intent.putExtra("com.cylelin.seventeen.home.extra.FROM_URI", fromUri);
							intent.putExtra("com.cylelin.seventeen.home.extra.TO_PATH", cacheMap.getPath(fromUri));
							intent.putExtra("com.cylelin.seventeen.home.extra.ACCEPT_HEADER", "audio/*");
							intent.putExtra("com.cylelin.seventeen.home.extra.AUTOPLAY", autoplay);
							// The downloader echoes this name back, and the receiver uses it to
							// decide whether the download belongs to the current map.
							intent.putExtra("com.cylelin.seventeen.home.extra.AUDIO_CACHE_FILENAME", currentFilename);
							intent.putExtra("com.cylelin.seventeen.home.extra.TIMESTAMP", System.currentTimeMillis());
							if (autoplayIntent != null) {
								intent.putExtra("com.cylelin.seventeen.home.extra.AUTOPLAY_INTENT", autoplayIntent);
							}
							intent.putExtra("com.cylelin.seventeen.home.extra.OVERWRITE", false);
							// A response whose type is text/html is listed as unacceptable to the
							// downloader.
							ArrayList<String> unacceptableTypes = new ArrayList<>();
							unacceptableTypes.add("text/html");
							intent.putStringArrayListExtra("com.cylelin.seventeen.home.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
							startService(intent);
							// The URI becomes pending right after the start request, so the check
							// below keeps the counter raised for this download.
							addPending(fromUri);
							requestSuccessful = true;
						}
					}
				}
			}
			// Anything other than a started download releases the slot taken above: an empty URI,
			// no map, a disallowed network or a cache hit.
			if (!isPending(fromUri)) {
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					stopForeground(true);
				}
			}
		}
		return requestSuccessful;
	}

	/**
	 * Downloads without overwriting and without autoplay, returning the same result as
	 * enqueueDownload.
	 */
	public final boolean download(String url) {
		return enqueueDownload(
			url,
			false,
			false,
			null
		);
	}

	/**
	 * Returns true once the item is known as downloaded and the policy allows, even before the
	 * background delete finishes; the outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(String file) {
		boolean status = false;
		if (cacheMap != null) {
			if (file != null && file.length() > 0) {
				if (NetworkPolicy.isAllowed()) {
					if (cacheMap.isDownloaded(file)) {
						String path = cacheMap.getPath(file);
						if (path != null && path.length() > 0) {
							boolean exists = new File(path).exists();
							if (exists) {
								// The callback captures the file and path and runs when the
								// background delete ends.
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onComplete(boolean success) {
										if (success) {
											cacheMap.setDownloaded(file, false);
											cacheMap.setStatus(file, CacheItem.Status.READY);
											broadcastDeleted(file, path);
										} else {
											broadcastErrorMessage(
												file,
												getString(R.string.unable_to_delete_file, path)
											);
										}
									}
								});
								task.execute(path);
							} else {
								// A file already gone from disk only resets the flags, and no
								// DELETED broadcast is sent.
								cacheMap.setDownloaded(file, false);
								cacheMap.setStatus(file, CacheItem.Status.READY);
							}
						}
						status = true;
					}
				}
			}
		}
		return status;
	}

	/**
	 * Without a map, the value from CacheItem.empty() is returned rather than null.
	 */
	public final CacheItem getCacheItem(String file) {
		if (cacheMap != null) {
			return cacheMap.getItem(file);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String file) {
		boolean status = false;
		if (cacheMap != null) {
			status = cacheMap.contains(file);
		}
		return status;
	}

	public final boolean isDownloaded(String file) {
		boolean status = false;
		if (cacheMap != null) {
			status = cacheMap.isDownloaded(file);
		}
		return status;
	}

	/**
	 * Returns an empty string when there is no map.
	 */
	public final String getPath(String file) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getPath(file);
		}
		return path;
	}

	/**
	 * Null-safe: a null URL or an empty pending set gives false.
	 */
	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Saves under the given file name, using the current map.
	 */
	final void save(String file) {
		startSaving(file, cacheMap);
	}

	/**
	 * Uses a plain startService; marking the file as loading before starting makes a repeat
	 * request for it a no-op until the loader reports back.
	 */
	final void loadFile(String file) {
		if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
			Intent intent = new Intent(
				this,
				AudioCacheLoader.class
			);
			intent.putExtra("com.cylelin.seventeen.home.extra.FILENAME", file);
			loadingFile = file;
			startService(intent);
			if (file.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Sent for a cancelled load or save, carrying the cache file name.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylelin.seventeen.home.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The error is not tied to a file, so the FILE extra is an empty string.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylelin.seventeen.home.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shares the ERROR action with broadcastError and adds the message and the file or URI it
	 * concerns.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylelin.seventeen.home.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.cylelin.seventeen.home.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tells clients that the map now reflects the named file.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylelin.seventeen.home.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the URI and the removed path under the same extras as the download broadcasts.
	 */
	final void broadcastDeleted(String file, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylelin.seventeen.home.extra.FROM_URI", file);
		intent.putExtra("com.cylelin.seventeen.home.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both for downloads into the current map and for downloads recorded in another cache
	 * file by the updater.
	 */
	final void broadcastDownloaded(String file, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cylelin.seventeen.home.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cylelin.seventeen.home.extra.FROM_URI", file);
		intent.putExtra("com.cylelin.seventeen.home.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
}
