/*
 * A foreground IntentService that applies a finished download to a named cache, using the saver's
 * notification. It prefers the map registered in AudioCacheService, so a live map and its file
 * stay in step. Otherwise it reads the saved file through AudioCacheLoader.load. Either way the
 * map is written back with AudioCacheSaver.save.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the cache AUDIO_CACHE_FILENAME, when that is not
 * the current one: the registered map of that name, else its file, gets KEY as on disk at PATH
 * and DOWNLOADED, and is saved. SAVED or ERROR is broadcast with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and sends no broadcast.
		if ("com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.KEY");
			String path = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.PATH");
			String action = "com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.SAVED";
			try {
				AudioCacheMap cache = AudioCacheService.findCache(name);
				if (cache == null) {
					// A missing file throws FileNotFoundException, which is an IOException, so the
					// request ends in ERROR.
					cache = AudioCacheLoader.load(this, name);
				}
				// Only the file's name is stored; the map rebuilds the full path from its own
				// cache directory.
				cache.setFileName(key, new File(path).getName());
				cache.setItemFlag(key, true);
				// The status is set last, so a status callback on a live map finds the file name
				// and the on-disk flag already in place.
				cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.save(this, name, cache);
			} catch (IOException e) {
				action = "com.alvaza.scporiginalvoice.donate.AudioCacheUpdater.broadcast.ERROR";
			}
			Intent broadcast = new Intent(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// All the request's extras are copied, so a receiver can match the reply by KEY and
			// PATH.
			broadcast.putExtras(intent.getExtras());
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}
}
