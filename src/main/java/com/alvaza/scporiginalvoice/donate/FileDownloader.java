/*
 * Downloads one URL per queued intent to a file or directory and reports each stage through local
 * broadcasts, while letting a CANCEL intent stop the download in progress. onHandleIntent runs on
 * the IntentService worker thread, one intent at a time, and calls downloadFile, which holds a
 * Wi-Fi lock and drives HttpDownloader with a ProgressCallback. It then broadcasts cancelled,
 * downloaded or error. onStartCommand runs on the main thread before an intent is queued, so a
 * CANCEL is seen at once even while a download runs. The two threads share fromUri, timestamp,
 * cancelled and progressCallback, hence the volatile fields.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.alvaza.scporiginalvoice.donate.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS = "com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.alvaza.scporiginalvoice.donate.FileDownloader.broadcast.DOWNLOADED";

	public static final String EXTRA_FROM_URI = "com.alvaza.scporiginalvoice.donate.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.alvaza.scporiginalvoice.donate.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.alvaza.scporiginalvoice.donate.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.alvaza.scporiginalvoice.donate.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.alvaza.scporiginalvoice.donate.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.alvaza.scporiginalvoice.donate.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.alvaza.scporiginalvoice.donate.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.alvaza.scporiginalvoice.donate.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.alvaza.scporiginalvoice.donate.extra.TIMESTAMP";

	/**
	 * Set in onCreate, before any intent is handled or any broadcast is sent.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
	 * to match a cancel against the running download.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Replaced for each download; onStartCommand and onDestroy set its flag so its next onProgress
	 * returns true.
	 */
	volatile ProgressCallback progressCallback;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Set on the main thread by a matching CANCEL or by onDestroy; onHandleIntent reads it after
	 * the download returns to choose the cancelled broadcast.
	 */
	private volatile boolean cancelled;

	@Override
	public void onDestroy()
	{
		// Setting both flags means a download still running on the worker thread sees the cancel
		// when the service is destroyed.
		cancelled = true;
		if(progressCallback != null)
		{
			progressCallback.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(action != null)
			{
				if(action.equals(ACTION_CANCEL))
				{
					String uri = intent.getStringExtra(EXTRA_FROM_URI);
					long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
					// ts is the cancel's timestamp and timestamp is the running download's; a zero
					// on either side matches. Example: running 200 with cancel 150 gives ok false,
					// so the cancel is ignored as aimed at an older request, while cancel 200 or
					// 250 gives ok true.
					boolean ok = ts == 0 || timestamp == 0 || ! (ts < timestamp); // cancel latest timestamp and all requests without timestamp
					// && binds tighter than ||, so a null URI cancels whatever is running, while a
					// non-null one must be non-empty, equal the running fromUri and pass the
					// timestamp test.
					if(uri == null || uri.length() > 0 && uri.equals(fromUri) && ok)
					{
						cancelled = true;
						if(progressCallback != null)
						{
							progressCallback.cancelled = true;
						}
						// Reports the running download's URI with the cancel intent's extras;
						// stopSelf then ends the service, which also runs onDestroy.
						broadcastCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// The CANCEL intent is still queued here, which is why onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A CANCEL is handled in onStartCommand; it downloads nothing here.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Stored in fields before the download starts so a concurrent CANCEL can be matched
		// against this request.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so an existing file is replaced unless the caller passes false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if(fromUri == null || toPath == null)
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		else
		{
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancel is checked first, so a cancelled download reports only cancelled even if a
			// file came back; a null file means downloadFile has already broadcast an error.
			if(cancelled)
				broadcastCancelled(fromUri, intent);
			else if(toFile != null)
				broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
		}
	}

	/**
	 * Turns HttpDownloader progress into PROGRESS broadcasts and hands the cancel flag back
	 * through the return value of onProgress.
	 */
	final class ProgressCallback implements HttpDownloader.ProgressListener
	{
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressCallback(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize()
		{
			// Example: a total of 104,857,600 bytes gives 5,242,880, a 5 MiB step; a total of 10
			// MiB gives 524,288, so the 2,097,152 floor wins; before setTotalBytes runs,
			// totalBytes is 0 and the floor applies.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024); // report progress every 5% of the total, at least every 2 MB
		}

		@Override
		public final boolean onProgress(long dlBytes)
		{
			// After a cancel no broadcast is sent, and returning true tells the downloader the
			// request was cancelled.
			if(!cancelled)
				broadcastProgress(fromUri, dlBytes, totalBytes, intent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes)
		{
			totalBytes = bytes;
		}
	}

	private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originatingIntent)
	{
		File toFile = null;
		if(uri != null && toPath != null)
		{
			toFile = new File(toPath);
			// A directory target gets a file name guessed from the URL; if none is found,
			// IllegalArgumentException is thrown rather than an error being broadcast.
			if(toFile.isDirectory())
			{
				String name = URLUtil.guessFileName(uri, null, null);
				if(name == null)
				{
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, name);
			}
			// With overwrite false and an existing file, nothing is fetched and the existing file
			// is returned, which onHandleIntent reports as downloaded.
			if(overwrite || !toFile.exists()) // we're downloading
			{
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try
				{
					if(wifiLock != null)
					{
						// Not reference counted, so the one release in finally frees it.
						wifiLock.setReferenceCounted(false);
						try
						{
							// A device that refuses the lock only logs the exception, and the
							// download goes ahead without it.
							wifiLock.acquire();
						} catch(UnsupportedOperationException e)
						{
							e.printStackTrace();
						}
					}
					broadcastDownloading(uri, toFile.getAbsolutePath(), originatingIntent);
					// The callback gets a copy of the originating intent for the extras of its
					// progress broadcasts; the field is set before the download so a cancel can
					// reach it.
					progressCallback = new ProgressCallback(uri, new Intent(originatingIntent));
					HttpDownloader.download(uri, toFile, acceptHeader, unacceptableMimeTypes, progressCallback);
				} catch(IOException e)
				{
					e.printStackTrace();
					broadcastError(uri, e.getMessage(), originatingIntent);
					// Null stops onHandleIntent from broadcasting downloaded, since the error has
					// already been sent.
					toFile = null;
				} finally
				{
					// Runs on every exit, exceptions included, and releases only if acquire
					// succeeded.
					if(wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}
		return toFile;
	}

	/**
	 * Each broadcast helper copies all originating extras first and then puts its own keys, so
	 * values such as EXTRA_FROM_URI override any same-key extras from the request.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originatingIntent != null) intent.putExtras(originatingIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originatingIntent != null) intent.putExtras(originatingIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originatingIntent != null) intent.putExtras(originatingIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originatingIntent != null) intent.putExtras(originatingIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originatingIntent != null) intent.putExtras(originatingIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
}
