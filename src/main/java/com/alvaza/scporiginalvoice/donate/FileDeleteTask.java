/*
 * AsyncTask that calls File.delete on each path in doInBackground and passes the combined result
 * to the Callback in onPostExecute, on the main thread.
 */
package com.alvaza.scporiginalvoice.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on it whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onComplete(boolean deleted);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after one fails. A path that
			// does not exist counts as a failure, and an empty path list gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// The callback is required; it is invoked with no null check.
		callback.onComplete(deleted);
	}
}
