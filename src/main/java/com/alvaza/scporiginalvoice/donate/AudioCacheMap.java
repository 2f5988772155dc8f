/*
 * Keeps per-URL cache records in an access-ordered LinkedHashMap, so every get or put moves a key
 * to the most recently used end and the cap removes entries from the other end. Setters go through
 * item(), which creates a blank CacheItem the first time a key is touched. Readers use items.get,
 * so a lookup never adds a key, though it still refreshes the key's recency. write and read use
 * the same field order, so the two must change together.
 */
package com.alvaza.scporiginalvoice.donate;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the URL), least recently used first. Setting anything on a key that is not
 * there adds it. Past maxItems the eldest item goes; a file it had on disk is deleted and reported
 * to the eviction listener. Every status set is reported to the status callback. The methods are
 * synchronized because the saver, loader and updater services use maps on their own threads.
 */
public class AudioCacheMap {

	public interface EvictionListener {
		void onEvicted(String key, String itemPath, boolean success);
	}

	/**
	 * A zero-capacity map: removeEldestEntry evicts any item set on it at once, so the map stays
	 * empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Null means status changes are not reported.
	 */
	AudioCacheApi.StatusListener statusCallback;
	EvictionListener evictionListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxItems, EvictionListener evictionListener) {
		this.evictionListener = evictionListener;
		// The third argument, true, turns on access order, so reads count as use and the eldest
		// entry is the least recently used one rather than the first inserted.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. For example, with maxItems 2, a third distinct key makes
				// the size 3 and removes the least recently used key.
				if (size() <= maxItems) return false;
				// Only items marked onDisk have a file to delete. The delete result is passed on
				// rather than thrown, and the entry is removed either way.
				if (eldest.getValue().onDisk) {
					String path = getPath(eldest.getValue());
					boolean deleted = new File(path).delete();
					// The field is read at eviction time, so if the listener changes after
					// construction, the current one is notified.
					EvictionListener listener = AudioCacheMap.this.evictionListener;
					if (listener != null) listener.onEvicted(eldest.getKey(), path, deleted);
				}
				return true;
			}
		};
	}

	/**
	 * Creates and inserts a blank item for a new key. The put can evict another entry, which is
	 * why every caller is synchronized.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private String getPath(CacheItem item) {
		return new File(getDirectoryPath(), item.fileName).getAbsolutePath();
	}

	public synchronized void setItemInt(String key, int data) {
		item(key).data = data;
	}

	public synchronized void setItemStatusAt(String key, int progress, CacheItem.Status status) {
		// Progress is stored before setItemStatus fires the status callback, so the item already
		// holds the new progress when the callback runs.
		item(key).progress = progress;
		setItemStatus(key, status);
	}

	public synchronized void setItemStatus(String key, CacheItem.Status status) {
		item(key).status = status;
		// The callback runs while this map's lock is held, on whatever thread made the call.
		if (statusCallback != null) statusCallback.onStatusChanged(key, status);
	}

	public synchronized void setItemFlag(String key, boolean state) {
		item(key).onDisk = state;
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/**
	 * True when the key's file is marked as on disk.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.onDisk;
	}

	/**
	 * The path of the key's file in the cache folder, or "" when it has no file name.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// The full path is not stored; it is rebuilt from the current cache directory on every
		// call.
		return item != null && item.fileName.length() > 0 ? getPath(item) : "";
	}

	/**
	 * The key whose file is at the path, or "".
	 */
	public synchronized String getKey(String path) {
		// A linear scan that compares absolute paths, so the given path must be in the form
		// getPath builds. Iterating the entry set does not change the access order.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			if (item.fileName.length() > 0 && getPath(item).equals(path)) return entry.getKey();
		}
		return "";
	}

	public String getDirectoryPath() {
		// Computed on every call from the external storage root the system reports at that moment.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.alvaza.scporiginalvoice.donate/files/audio_cache").getAbsolutePath();
	}

	/**
	 * The last segment of the URL, with "-1", "-2"... before its extension while that name is
	 * on disk or another key's.
	 */
	public synchronized String createFileName(String key) {
		// For example, for a URL ending in track.mp3: if track.mp3 exists in the folder or belongs
		// to another key, track-1.mp3 is tried next, then track-2.mp3, and so on.
		String name = Uri.parse(key).getLastPathSegment();
		// A URL with no path segment falls back to a fixed base name.
		if (name == null || name.length() == 0) name = "audio";
		// The test dot > 0 leaves a name that starts with a dot whole, so the suffix goes at the
		// end: .mp3 becomes .mp3-1.
		int dot = name.lastIndexOf('.');
		String fileName = name;
		for (int i = 1; isUsed(key, fileName); i++) {
			fileName = dot > 0 ? name.substring(0, dot) + "-" + i + name.substring(dot) : name + "-" + i;
		}
		return fileName;
	}

	private boolean isUsed(String key, String fileName) {
		// In the map, the key's own file name does not count as taken. A file that already exists
		// on disk does count, even if it is this key's own file.
		if (new File(getDirectoryPath(), fileName).exists()) return true;
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) return true;
		}
		return false;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gives CacheItem.empty() without being added, so getStatus on an unknown
		// key never creates an entry.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Puts the other map's items over this map's, as the most recently used.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// putAll replaces items with matching keys. Once the total passes the cap it evicts this
		// map's eldest entries and deletes their files.
		items.putAll(other.items);
	}

	/**
	 * Writes the count, then each item from least to most recently used.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		// Flushed but never closed; the caller owns the stream and closes it.
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.fileName);
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
			data.writeBoolean(item.onDisk);
			data.writeInt(item.data);
		}
		data.flush();
	}

	public synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		// Items are put back in their stored order, least to most recently used, so recency
		// survives a save and load.
		for (int count = data.readInt(); count > 0; count--) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = data.readUTF();
			try {
				// An unknown status name is wrapped as an IOException, so callers treat a corrupt
				// file the same way as a failed read.
				item.status = CacheItem.Status.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = data.readInt();
			item.onDisk = data.readBoolean();
			item.data = data.readInt();
			items.put(key, item);
		}
	}
}
