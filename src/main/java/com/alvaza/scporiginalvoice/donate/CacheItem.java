/*
 * Plain mutable holder with public fields and no logic. A new instance starts with an empty
 * fileName, READY status, zero progress and data, and onDisk false.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache folder, whether that file is
 * on disk, its download status and progress, and an int the caller may keep with it.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public Status status = Status.READY;
	public int progress;
	public boolean onDisk;
	public int data;

	/**
	 * Returns a fresh instance on every call, so callers never share one.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
