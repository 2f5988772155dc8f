/*
 * Declares the calls a bound client makes on the audio cache service: per-key status, progress,
 * flag and int setters, download requests and cancellation, cache selection and merging, and
 * lookups between cache keys and file paths. StatusListener receives each status change a cache
 * map records.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService call on the service they get from its ServiceBinder.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setItemInt(String key, int data);
	void setItemStatusAt(String key, int progress, CacheItem.Status status);
	void setItemStatus(String key, CacheItem.Status status);
	void setItemFlag(String key, boolean state);
	/**
	 * Returns whether the download was taken on; AudioPlayerActivity plays the URL itself when
	 * this returns false.
	 */
	boolean requestDownload(String cacheKey, boolean overwrite, boolean playAfterDownload, PendingIntent autoplayIntent);
	String getCachePath();
	void requestMergeAndDelete(String name);
	void selectCache(String name);
	boolean startDownload(String cacheKey);
	void cancelDownload(String cacheKey);
	boolean deleteCachedFile(String key);
	CacheItem getCacheItem(String key);
	boolean isItemPresent(String key);
	boolean isCachedFile(String key);
	String getCachedFilePath(String key);
	String getCacheKey(String path);
}
