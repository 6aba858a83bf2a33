/*
 * Holds per-URI cache entries in insertion order and is the unit that the loader, saver and
 * updater pass around: the loader fills one with readFrom, and the saver and updater persist one
 * with writeTo. Every setter creates a missing entry through itemFor, while the queries never
 * create one. Listener calls and file deletion happen after the lock is released, so a slow
 * listener or disk does not keep other threads out of the map.
 */
package com.cylelin.seventeen.home;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio files of one cache file, by URI. Status changes go to statusListener; a file that the
 * map deletes itself, when an entry moves to a new file, is reported to deleteListener. The
 * methods are synchronized because the saver and updater read and write maps on their worker
 * threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * One shared instance with no delete listener. Its setters would add entries that every holder
	 * of EMPTY then sees.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * setStatus copies this into a local before the null check, so a reassignment on another
	 * thread cannot null it between the check and the call.
	 */
	StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Callers must hold the lock, because the LinkedHashMap itself is not synchronized. A new key
	 * gets a CacheItem with an empty filename and READY status, appended at the end of iteration
	 * order, which writeTo keeps.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setValue(String key, int value) {
		itemFor(key).value = value;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		itemFor(key).downloaded = downloaded;
	}

	/**
	 * The status is stored under the lock, but the listener runs after the lock is released, so
	 * listener code never runs while holding this map.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			itemFor(key).status = status;
		}
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Moves the entry to a new file, which is not downloaded yet. An old file that exists is
	 * deleted, and the outcome goes to deleteListener.
	 */
	public void setFilename(String key, String filename) {
		// A call with the current name returns early, so repeating it keeps downloaded and the
		// file. The old path is taken before the name changes. An entry with no filename gives ""
		// from getPath, and that empty path skips the deletion below. Example: moving song.mp3 to
		// song-1.mp3 computes old as the directory plus song.mp3 and deletes it if present.
		// Deletion runs outside the lock.
		File old;
		synchronized (this) {
			CacheItem item = itemFor(key);
			if (filename.equals(item.filename)) {
				return;
			}
			old = new File(getPath(key));
			item.filename = filename;
			item.downloaded = false;
		}
		if (old.getPath().length() > 0 && old.exists()) {
			boolean deleted = old.delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleted(key, old.getPath(), deleted);
			}
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * Never returns null. A missing key yields a fresh empty item whose changes are not stored
	 * anywhere. A present key returns the map's own item, not a copy.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The entry's file in the directory, or "" when it has none.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item == null || item.filename.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.filename).getPath();
	}

	/**
	 * Where downloads go: a folder of the shared music directory.
	 */
	public String getDirectory() {
		// Computed on every call and not created here. Writing a download there needs the folder
		// to exist.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	/**
	 * A name from the URI's last segment that no file in the directory and no entry has, so that a
	 * download never overwrites another: "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
	 */
	public synchronized String createFilename(String uri) {
		// Characters outside letters, digits, dot, underscore and hyphen become underscores, so a
		// last segment "My Song.mp3" becomes "My_Song.mp3". An empty name, or one made only of
		// dots such as "..", would name the directory or its parent, so it becomes "audio".
		String name = Uri.parse(uri).getLastPathSegment();
		name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.matches("\\.*")) {
			name = "audio";
		}
		// dot > 0 keeps a leading dot in the base. ".mp3" has its dot at 0, so it has no extension
		// and numbers as ".mp3-1". "song.tar.gz" splits at the last dot and numbers as
		// "song.tar-1.gz".
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String filename = name;
		// Stops at the first free name. Because entries are checked as well as the disk, a name
		// held by an entry that is not downloaded yet is also skipped.
		for (int i = 1; isTaken(filename); i++) {
			filename = base + "-" + i + extension;
		}
		return filename;
	}

	/**
	 * Runs inside synchronized createFilename, which gives the lock its iteration over items
	 * needs.
	 */
	private boolean isTaken(String filename) {
		if (new File(getDirectory(), filename).exists()) {
			return true;
		}
		for (CacheItem item : items.values()) {
			if (filename.equals(item.filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes in copies of the other map's entries that this one lacks; for a key in both, a
	 * downloaded entry wins over one that is not.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's entries are copied under its lock, then this map is updated under its
		// own. The two locks are never held together, so two threads merging two maps into each
		// other at once cannot deadlock.
		Map<String, CacheItem> theirs;
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				// A key found only in the other map is added. For a key in both, the other's copy
				// wins only when it is downloaded and this one is not, so two downloaded entries
				// keep this map's. Fields are copied into this map's own item, so the maps never
				// share a CacheItem, and the status listener is not called.
				if (mine == null || (!mine.downloaded && item.downloaded)) {
					CacheItem copy = itemFor(entry.getKey());
					copy.filename = item.filename;
					copy.value = item.value;
					copy.downloaded = item.downloaded;
					copy.status = item.status;
				}
			}
		}
	}

	/**
	 * The file format: the number of entries, then for each its key, filename, value, downloaded
	 * flag and status name.
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Must stay in the same order as readFrom. writeUTF throws UTFDataFormatException for a
		// string whose modified UTF-8 form exceeds 65535 bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename);
			out.writeInt(item.value);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
		}
	}

	/**
	 * Entries read here are added to, or overwrite, those already present. A count of zero or less
	 * reads nothing. A truncated stream throws EOFException, and a status name that is not in
	 * Status throws IllegalArgumentException rather than an IOException.
	 */
	synchronized void readFrom(DataInputStream in) throws IOException {
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = itemFor(in.readUTF());
			item.filename = in.readUTF();
			item.value = in.readInt();
			item.downloaded = in.readBoolean();
			item.status = CacheItem.Status.valueOf(in.readUTF());
		}
	}
}
