/*
 * Keeps a map from download keys to cached audio files, backed by a named cache file that separate
 * loader and saver services read and write. Callers use the AudioCacheApi methods through the
 * binder or send start intents. Downloads go to the FileDownloader service, whose local broadcasts
 * return to FileDownloaderReceiver, which updates item status and re-broadcasts them under
 * AudioCache actions. The fields cache, currentFileName, the loading and saving names,
 * pendingDownloads and foregroundCount are shared by every receiver; together they decide when the
 * notification is dropped and the dirty cache is saved. Receivers exist only between onCreate and
 * onDestroy, so broadcasts are handled only while the service is alive.
 */
package com.alvaza.scporiginalvoice.donate;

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

/**
 * onBind wraps this instance in a ServiceBinder, so bound clients call these same methods
 * directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * An empty name means no cache file is selected yet; selectCache treats that as the first
	 * selection and merges the items gathered so far into the chosen file.
	 */
	private String currentFileName = ""; // name of the currently loaded cache file
	/**
	 * This one listener is attached to every map that becomes current, so eviction results always
	 * surface as DELETED or ERROR broadcasts from this service.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public void onEvicted(String key, String itemPath, boolean success) {
			if (success) {
				broadcastDeleted(key, itemPath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, itemPath));
			}
		}
	};
	/**
	 * Replaced by setCurrentFile and the merge-and-delete path, and set to null in onDestroy,
	 * which is why the public methods test it for null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
	/**
	 * Every map this service adopts gets this callback, so any item status change marks the cache
	 * as changed and is re-broadcast.
	 */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			// Stamping the time here is what makes hasUnsavedChanges true until the next
			// successful save.
			lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null) statusListener.onStatusChanged(key, status);
		}
	};
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheApi.StatusListener statusListener;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Only showForegroundNotification raises it, once per download that requestDownload actually
	 * starts.
	 */
	private int foregroundCount;
	/**
	 * Keys handed to the downloader whose outcome has not arrived yet; the set is replaced by null
	 * when it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Wall-clock milliseconds of the last status change or adopted load; compared with
	 * lastSaveTime to decide whether a save is needed.
	 */
	private long lastActivityTime;
	private long lastSaveTime;
	private NotificationManager notificationManager;
	/**
	 * Name of the load now in flight; startLoader drops a second request for the same name until a
	 * loader broadcast resets it to "".
	 */
	private String loadingFileName;
	/**
	 * Name of the save now in flight; startSaver drops repeats of that name until the saver's
	 * SAVED, CANCELLED or ERROR broadcast resets it to "".
	 */
	private String savingFileName;
	/**
	 * A load to start once the running save has ended; startLoader clears it when it starts that
	 * name.
	 */
	private String pendingLoadName = "";
	/**
	 * Static, so registered maps can be looked up by file name across service instances;
	 * ConcurrentHashMap accepts no null values, which is why registerCache removes the entry for a
	 * null map instead of storing it.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Size argument given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() { return 1024; }

	/**
	 * Every call reuses the same notification id, so repeated downloads update one notification
	 * while the count records how many are still running.
	 */
	private void showForegroundNotification(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty key is ignored; a null map removes the entry for that key.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(key, cache);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, or when nothing has been registered yet.
	 */
	public static AudioCacheMap findCache(String key) {
		if (key != null && key.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(key);
		}
		return null;
	}

	/**
	 * The flag is stored under the key "notfound_" plus the name, so for "old" it is
	 * "notfound_old"; requestMergeAndDelete reads it to skip that name from then on. apply writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + key, true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the name, so the map is registered under that name before the
	 * service starts. A save of a name already being saved is dropped, while a save of a different
	 * name replaces savingFileName, and then only that name's result is handled.
	 */
	private void startSaver(String name, AudioCacheMap cache) {
		if (name != null && name.length() > 0 && cache != null && !name.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(name, cache);
			intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
			savingFileName = name;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * If no map is registered under the name, a new one is installed and registered, and a load
	 * is started. The loader's LOADED broadcast then re-enters here, and findCache returns the
	 * loaded map. With mergeAndDelete, entries from the map in use are merged into the new or found
	 * map before it replaces it.
	 */
	private void setCurrentFile(String name, boolean mergeAndDelete) {
		AudioCacheMap cache = findCache(name);
		if (cache == null) {
			AudioCacheMap previous = this.cache;
			// The new map becomes current at once, before the load completes, so items set
			// meanwhile land in it and are merged into the loaded map later.
			this.cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
			if (mergeAndDelete && previous != null) this.cache.merge(previous);
			this.cache.statusCallback = statusCallback;
			registerCache(name, this.cache);
			startLoader(name);
		} else {
			// A map found in the registry may lack this service's listeners, so both are attached
			// before it becomes current.
			cache.evictionListener = evictionListener;
			cache.statusCallback = statusCallback;
			if (mergeAndDelete && this.cache != null && cache != this.cache) {
				cache.merge(this.cache);
			}
			this.cache = cache;
		}
		// Set in both branches; the loader's LOADED handler applies a load only when its name
		// still equals this value.
		currentFileName = name;
	}

	/**
	 * Saves to the current file only when something changed since the last save; with no file
	 * selected the empty name makes startSaver do nothing.
	 */
	private void persistCurrentCache() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * With activity at 5000 ms and the last save at 4000 ms this returns true; after a SAVED
	 * broadcast at 6000 ms it is false until the next change.
	 */
	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so requestDownload and each PROGRESS update change the same
	 * notification on the "audio_cache" channel that onCreate sets up.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The name may differ from currentFileName; selectCache uses this to write the current map out
	 * under the old name.
	 */
	private void saveCache(String name) {
		startSaver(name, cache);
	}

	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * The loader runs as a plain started service, unlike the saver. Repeat requests for the name
	 * already loading are dropped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for
	 * it resets loadingFileName.
	 */
	final void startLoader(String name) {
		if (name != null && name.length() > 0 && !name.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
			loadingFileName = name;
			startService(intent);
			// Once started, a load queued behind a save must not be started a second time when
			// that save ends.
			if (name.equals(pendingLoadName)) {
				pendingLoadName = "";
			}
		}
	}

	/**
	 * These setters act on the current map and do nothing after onDestroy; status changes reach
	 * statusCallback through the map.
	 */
	public final void setItemInt(String key, int data) {
		if (cache != null) cache.setItemInt(key, data);
	}
    public final void setItemStatusAt(String key, int progress, CacheItem.Status status) {
        if (cache != null) cache.setItemStatusAt(key, progress, status);
    }
    public final void setItemStatus(String key, CacheItem.Status status) {
		if (cache != null) cache.setItemStatus(key, status);
	}
    /**
     * Re-broadcast locally with the key as FROM_URI and the file path as TO_PATH; the other
     * broadcast helpers follow the same pattern.
     */
    final void broadcastDownloaded(String key, String itemPath) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI", key);
        intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH", itemPath);
		broadcastManager.sendBroadcast(intent);
    }
	public final void setItemFlag(String key, boolean state) {
		if (cache != null) cache.setItemFlag(key, state);
	}

	/**
	 * Returns true when the key is already pending, when a cached file still exists and overwrite
	 * is false, or when a download was started; returns false for an empty key, no current map, or
	 * storage that cannot be written.
	 */
	public final boolean requestDownload(String cacheKey, boolean overwrite, boolean playAfterDownload, PendingIntent autoplayIntent) {
		// Checked first so a repeated request neither starts a second download nor raises
		// foregroundCount a second time.
		if (isPendingDownload(cacheKey)) return true;
		if (cache != null && cacheKey != null && cacheKey.length() > 0) {
			if (!overwrite && cache.isCached(cacheKey)) {
				String filePath = cache.getFilePath(cacheKey);
				// The map may still list the item after its file was removed from disk; then the
				// code falls through and downloads it again.
				if (new File(filePath).exists()) {
					cache.setItemStatus(cacheKey, CacheItem.Status.READY);
					broadcastAlreadyInCache(cacheKey, filePath);
					return true;
				}
			}
			if (StorageState.isWritable()) {
				// Goes foreground before the downloader starts; each started download adds one to
				// foregroundCount, which each terminal broadcast takes off again.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setItemStatus(cacheKey, CacheItem.Status.QUEUED);
				String audioCacheDirPath = cache.getDirectoryPath();
				File audioCacheDir = new File(audioCacheDirPath);
				audioCacheDir.mkdirs();
				// The file name is recorded before getFilePath is read for TO_PATH, so the path
				// sent is the new target.
				String fileName = cache.createFileName(cacheKey);
				cache.setFileName(cacheKey, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI", cacheKey);
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH", cache.getFilePath(cacheKey));
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY", playAfterDownload);
				// The downloader returns this name in its broadcasts; the receiver compares it
				// with currentFileName to decide whether the result belongs to the map in use or
				// must be written to another cache file through AudioCacheUpdater.
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.OVERWRITE", false);
				// The downloader is told to refuse responses typed text/html.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.alvaza.scporiginalvoice.donate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Recorded only after the downloader was started; the DOWNLOADING broadcast adds
				// the key again, which the set absorbs.
				addPendingDownload(cacheKey);
				return true;
			}
		}
		return false;
	}
	/**
	 * An empty string when no map exists, as after onDestroy.
	 */
	public final String getCachePath() {
		return cache != null? cache.getDirectoryPath() : "";
	}

    final void broadcastDeleted(String key, String itemPath) {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI", key);
        intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH", itemPath);
		broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra, so listeners cannot tie this error to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Asks the loader to read another cache file in merge-and-delete mode; the LOADED handler then
	 * merges the current map into it, adopts it and deletes that file. Names already flagged as
	 * not found, and the current name, are skipped.
	 */
	public final void requestMergeAndDelete(String name) {
		if (name.length() > 0) {
			boolean markedNotFound = false;
			if (name != null && name.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					markedNotFound = prefs.getBoolean("notfound_" + name, false);
				}
			}
			if (!markedNotFound && !name.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
				intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The same name returns at once. With no file selected yet, the new name is adopted and the
	 * items gathered so far are merged into it. Otherwise the current map is saved under its old
	 * name and the new one is adopted without merging, so switching from "a" to "b" saves "a" and
	 * then loads or reuses "b".
	 */
	public final void selectCache(String name) {
		if (name.length() > 0) {
			if (cache != null) {
				if (name.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(name, true);
					return;
				}
				// Keeping the old map registered lets a later switch back to that name reuse it
				// through findCache instead of reloading it.
				registerCache(currentFileName, cache);
				saveCache(currentFileName);
			}
			setCurrentFile(name, false);
		}
	}

	private void broadcastAlreadyInCache(String key, String itemPath) {
		Intent intent = new Intent();
		intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI", key);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH", itemPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False whenever the set is null, which is the state after its last key is removed.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	/**
	 * Never overwrites and never autoplays.
	 */
	public final boolean startDownload(String cacheKey) {
		return requestDownload(cacheKey, false, false, null);
	}
	/**
	 * A cancel is sent only while the item is QUEUED or DOWNLOADING; the downloader's CANCELLED
	 * broadcast then sets the status and releases the foreground count.
	 */
	public final void cancelDownload(String cacheKey) {
		if (cache != null) {
			if (cacheKey != null && cacheKey.length() > 0) {
				CacheItem.Status status = cache.getStatus(cacheKey);
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					Intent intent = new Intent("com.alvaza.scporiginalvoice.donate.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI", cacheKey);
					intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}
	/**
	 * Returns true once the key is cached and storage is writable, before the asynchronous delete
	 * finishes; its outcome arrives later as DELETED or ERROR. A file already missing from disk
	 * only resets the item's flag and status, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (cache != null && key != null && key.length() > 0 && StorageState.isWritable()) {
			if (cache.isCached(key)) {
				final String path = cache.getFilePath(key);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
							@Override
							public void onComplete(boolean deleted) {
								if (deleted) {
									cache.setItemFlag(key, false);
									cache.setItemStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						// FileDeleteTask deletes in the background and reports through the
						// callback above.
						deleter.execute(path);
					} else {
						cache.setItemFlag(key, false);
						cache.setItemStatus(key, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * These read-only wrappers return neutral values (an empty item, false or "") when no map
	 * exists.
	 */
	public final CacheItem getCacheItem(String key) { return cache != null? cache.getItem(key) : CacheItem.empty(); }
	public final boolean isItemPresent(String key) { return cache != null? cache.contains(key) : false; }
	public final boolean isCachedFile(String key) { return cache != null? cache.isCached(key) : false; }
	public final String getCachedFilePath(String key) { return cache != null? cache.getFilePath(key) : ""; }
	public final String getCacheKey(String path) { return cache != null? cache.getKey(path) : ""; }
	/**
	 * Sent both after a normal load is adopted and after a merge-and-delete completes.
	 */
	final void broadcastLoaded(String name) {
		Intent intent = new Intent();
		intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String name) {
		Intent intent = new Intent();
		intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the five downloader broadcasts. A result applies to the current map when it is
	 * tagged with currentFileName or the key is already in the map. Receivers are unregistered in
	 * onDestroy before cache is set to null.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = filename != null && filename.equals(currentFileName);
			if ("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI");
				// Also records the key as pending, which covers a download this instance did not
				// start itself.
				if (key != null && key.length() > 0 && (forCurrentCache || cache.contains(key))) {
					String path = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH");
					cache.setItemStatus(key, CacheItem.Status.DOWNLOADING);
					addPendingDownload(key);
					broadcastDownloading(key, path);
				}
			}
            if ("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cache.contains(key)) {
                        String path = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH");
                        cache.setItemFlag(key, true);
                        cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        // The caller's PendingIntent fires only when autoplay was requested; a
                        // cancelled PendingIntent is skipped.
                        if (intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                            }
                        }
						// Each requestDownload that starts a download adds one to foregroundCount,
						// and each terminal event for the current cache or a pending key takes one
						// off. At zero the cache is saved if changed and the notification is
						// removed. The count is clamped so extra decrements cannot push it below
						// zero.
						boolean releaseForeground = forCurrentCache;
						if (!releaseForeground) {
							releaseForeground = isPendingDownload(key);
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (releaseForeground) {
							--foregroundCount;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								persistCurrentCache();
								stopForeground(true);
							}
						}
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!forCurrentCache) {
                        // A download tagged with another cache file is passed to AudioCacheUpdater
                        // with all original extras plus the file name, key and path, so that file
                        // can be updated. For example, with "b" current, a download tagged "a"
                        // updates "a". This runs even when the key is also in the current map.
                        String path = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.alvaza.scporiginalvoice.donate.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.alvaza.scporiginalvoice.donate.extra.KEY", key);
							updaterIntent.putExtra("com.alvaza.scporiginalvoice.donate.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress updates only the notification text and bar; item status is not changed
            // here.
            if ("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentCache || cache.contains(key))) {
                    long progress = intent.getLongExtra("com.alvaza.scporiginalvoice.donate.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.alvaza.scporiginalvoice.donate.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH");
					// Only the last path segment is shown, so "/data/audio/track1.mp3" becomes
					// "track1.mp3"; a backslash is tried when no slash is found, and a null path
					// shows "".
					String filtered = "";
					if (path != null) {
						filtered = path;
						int pos = filtered.lastIndexOf('/');
						if (pos < 0) pos = filtered.lastIndexOf('\\');
						if (pos >= 0) filtered = filtered.substring(pos + 1);
					}
                    Notification notification = getNotificationBuilder()
							.setContentText(filtered)
                            .setProgress((int)total, (int)progress, false)
							.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification rather than adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Releases the foreground count only for the current cache or a key still pending,
            // just as the DOWNLOADED branch does.
            if ("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentCache || cache.contains(key))) {
                    cache.setItemStatus(key, CacheItem.Status.CANCELLED);
					if (forCurrentCache || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							persistCurrentCache();
							stopForeground(true);
						}
					}
                }
            }
            // A non-empty ERROR_MESSAGE is passed on with the key; otherwise the generic error
            // without an item is sent.
            if ("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentCache || cache.contains(key))) {
                    cache.setItemStatus(key, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(key, message);
					} else {
						broadcastError();
					}
					if (forCurrentCache || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							persistCurrentCache();
							stopForeground(true);
						}
					}
                }
            }
        }
    }

	/**
	 * Only broadcasts for the name now being saved are handled. Each outcome resets savingFileName
	 * so that name can be saved again, then starts any load waiting for the save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
				if (name != null && name.equals(savingFileName)) {
					// Recording the save time makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(name);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			if ("com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
				if (name != null && name.equals(savingFileName)) {
					broadcastCancelled(name);
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			if ("com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
				if (name != null && name.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}
	final void broadcastSaved(String name) {
		Intent intent = new Intent();
		intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String itemPath) {
		Intent intent = new Intent();
		intent.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI", key);
		intent.putExtra("com.alvaza.scporiginalvoice.donate.extra.TO_PATH", itemPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Applies loader results. Normal loads are adopted only while their name is still current;
	 * merge-and-delete loads fold the current map into the loaded one and remove the source file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
				if (name != null && name.length() > 0) {
					if (intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.MERGE_AND_DELETE", false)) {
						boolean cacheDeleted = false;
						// The file in use is never merged into itself or deleted.
						if (name != null && name.length() > 0 && !name.equals(currentFileName)) {
							AudioCacheMap cache = findCache(name);
							if (cache != null) {
								cache.evictionListener = evictionListener;
								cache.statusCallback = statusCallback;
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
									cache.merge(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;
								// The merged map is registered under the current name, so the
								// current name now holds both sets of entries. For example, with
								// "b" current and "a" merged, the result is registered as "b",
								// while "a" is deleted, flagged not found and dropped from the
								// registry.
								registerCache(currentFileName, AudioCacheService.this.cache);
								// Delete audio cache file
								File file = getFileStreamPath(name);
								String pathName = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion result is not checked; the name is flagged not
									// found either way.
									final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onComplete(boolean deleted) {
										}
									});
									deleter.execute(pathName);
								}
								markNotFound(AudioCacheService.this, name);
								if (name != null && name.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(name);
								}
								cacheDeleted = true;
							}
						}
						if (cacheDeleted) {
							// Marks the merged map as changed so the next save writes it under the
							// current name.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(name);
						}
					} else {
						if (name.equals(currentFileName)) {
							// findCache now returns the loaded map, and passing true merges into
							// it any items set while the load was running.
							setCurrentFile(name, true);
							if (name.equals(pendingLoadName)) {
								pendingLoadName = "";
							}
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(name);
							loadingFileName = "";
						}
					}
				}
			}
			// Ignored unless the name matches the load in flight.
			if ("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
				if (name != null && name.equals(loadingFileName)) {
					broadcastCancelled(name);
					loadingFileName = "";
				}
			}
			// For a merge request the name is flagged so requestMergeAndDelete never asks for it
			// again; for a normal load it is reported as an error when it was the load in flight.
			if ("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
				if (intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, name);
				} else {
					if (name != null && name.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			if ("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
				// Errors from merge-and-delete loads are not reported, and nothing is flagged for
				// them.
				if (!intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.MERGE_AND_DELETE", false)) {
					if (name != null && name.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
        }
    }

    /**
     * Receives the outcome of SET_DOWNLOADED requests sent for other cache files. Only keys still
     * pending release the foreground count, so a key already released by the DOWNLOADED branch is
     * not released again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.KEY");
                if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.PATH");
					if (intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// ignored
							}
						}
					}
					// Sent whatever the pending state, so listeners hear of downloads recorded in
					// a cache file other than the current one.
					broadcastDownloaded(key, path);
                    if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							persistCurrentCache();
							stopForeground(true);
						}
					}
                }
            }
            if ("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						persistCurrentCache();
						stopForeground(true);
					}
                }
            }
            if ("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						persistCurrentCache();
						stopForeground(true);
					}
                }
            }
        }
    }

    /**
     * Set in onCreate; all broadcasts here stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheApi>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Creates the low-importance "audio_cache" channel on Android O and later, with no lights,
	 * vibration or badge and hidden on the lock screen, before any notification can be posted.
	 * Each receiver is registered at most once, guarded by its null check.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so status callbacks
		// are attached to a map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
		}
		this.cache.statusCallback = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// A save in flight from before this point cannot be matched, so the name is reset.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no broadcast can reach a null cache. The listeners are
	 * then detached because the map may stay in the static registry and be adopted again later.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cache is set to null, so a changed map is still handed to the saver under
		// the current file name.
		persistCurrentCache();
		if (cache != null) {
			cache.statusCallback = null;
			cache.evictionListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each action maps onto one of the API methods; START and SET_ITEM only keep the service
	 * started. START_NOT_STICKY means the system does not recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.alvaza.scporiginalvoice.donate.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.alvaza.scporiginalvoice.donate.AudioCache.action.SAVE_CACHE")) {
			String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
			// Falls back to the current file when no name is given; if both are empty, startSaver
			// ignores the request.
			if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				name = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when a status change happened after the
			// last successful save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(name);
			}
		} else if (action.equals("com.alvaza.scporiginalvoice.donate.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				name = currentFileName;
			}
			startLoader(name);
		} else if (action.equals("com.alvaza.scporiginalvoice.donate.AudioCache.action.SET_ITEM")) {
            // nothing to do
		} else if (action.equals("com.alvaza.scporiginalvoice.donate.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvaza.scporiginalvoice.donate.extra.AUTOPLAY_INTENT");
			requestDownload(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.alvaza.scporiginalvoice.donate.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FROM_URI");
			deleteCachedFile(key);
		}
        return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

    /**
     * The status is sent as its enum name, so receivers compare strings such as "READY".
     */
    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.alvaza.scporiginalvoice.donate.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alvaza.scporiginalvoice.donate.extra.STATUS", status.name());
        broadcast.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

}
