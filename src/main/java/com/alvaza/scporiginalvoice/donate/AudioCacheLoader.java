/*
 * Runs on the IntentService worker thread: it reads a saved cache map from the app's private
 * storage, hands it to AudioCacheService.registerCache and reports the outcome by local broadcast.
 * load is static so that AudioCacheUpdater can read a map directly without sending an intent. The
 * MERGE_AND_DELETE flag is only carried from the request to the broadcast, and this class never
 * acts on it.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a map, registers it with AudioCacheService under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as
 * given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The map is capped at the service's default size and has no eviction listener. If the stored
	 * count is past the cap, read drops the eldest entries as it goes and still deletes their
	 * files on disk, only without reporting them.
	 */
	static AudioCacheMap load(Context context, String name) throws IOException {
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		InputStream in = context.openFileInput(name);
		try {
			cache.read(in);
		} finally {
			// The stream is closed even when read throws, and the IOException reaches the caller.
			in.close();
		}
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME");
		String action = "com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheService.registerCache(name, load(this, name));
		} catch (FileNotFoundException e) {
			// A file that was never saved gives FILE_NOT_FOUND. This catch comes before the
			// general IOException because FileNotFoundException is its subclass.
			action = "com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.alvaza.scporiginalvoice.donate.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.alvaza.scporiginalvoice.donate.extra.FILENAME", name);
		broadcast.putExtra("com.alvaza.scporiginalvoice.donate.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
