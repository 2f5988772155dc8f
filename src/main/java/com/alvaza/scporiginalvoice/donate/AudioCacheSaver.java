/*
 * A foreground IntentService: onStartCommand posts the notification before the base class queues
 * the intent for the worker thread. onHandleIntent then finds the named map in AudioCacheService
 * and writes it with the map's own serializer. save and notification are static so that
 * AudioCacheUpdater can reuse them. The intent carries only the file name and the map is looked up
 * in the service's registry, so the map must be registered before the save runs.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name, then broadcasts SAVED, CANCELLED (no such map) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Shown by the saver and the updater, which are started with startForegroundService, on the
	 * channel AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false).build();
	}

	static void save(Context context, String name, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE overwrites any earlier file of this name.
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			cache.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, before the base class queues the intent, so the service is in the
		// foreground before the work begins.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.findCache(name);
		// Stays CANCELLED when no map is registered under the name, and nothing is written.
		String action = "com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.CANCELLED";
		if (cache != null) {
			try {
				save(this, name, cache);
				action = "com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				action = "com.alvaza.scporiginalvoice.donate.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
