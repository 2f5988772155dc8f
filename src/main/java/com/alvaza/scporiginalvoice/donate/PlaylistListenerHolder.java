/*
 * Registers one receiver with LocalBroadcastManager for every Event action under a manager's
 * prefix, so only in-process broadcasts reach it. onReceive maps the action back to an Event,
 * reads the status name from the given extra and calls the listener.
 */
package com.alvaza.scporiginalvoice.donate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the broadcasts of one playlist manager and hands them to its ResultListener. An ERROR
 * is reported to onStatus with -1; a playlist not loaded with -2 when it is missing or stale, else
 * -3. Every broadcast then goes to onResult.
 */
public class PlaylistListenerHolder extends BroadcastReceiver
{
	interface ResultListener
	{
		void onResult(PlaylistResult playlistResult);

		void onStatus(String status, int code);
	}

	private final String actionPrefix;
	private final String statusExtra;
	private final ResultListener listener;

	PlaylistListenerHolder(String actionPrefix, String statusExtra, ResultListener listener)
	{
		// For example, the prefix "a.b." gives actions such as "a.b.broadcast.ERROR", and
		// onReceive strips exactly this string to get back "ERROR".
		this.actionPrefix = actionPrefix + "broadcast.";
		this.statusExtra = statusExtra;
		this.listener = listener;
	}

	void register(Context context)
	{
		IntentFilter filter = new IntentFilter();
		for(PlaylistResult.Event event : PlaylistResult.Event.values())
			filter.addAction(actionPrefix + event.name());
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	void unregister(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		PlaylistResult.Event event = PlaylistResult.Event.valueOf(intent.getAction().substring(actionPrefix.length()));
		String status = intent.getStringExtra(statusExtra);
		if(event == PlaylistResult.Event.ERROR)
			listener.onStatus(status, -1);
		else if(event == PlaylistResult.Event.PLAYLIST_NOT_LOADED)
			listener.onStatus(status, PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status) ? -2 : -3);
		// The status extra must be null or a PlaylistStatus name, because valueOf throws
		// IllegalArgumentException for any other string. A NOT_LOADED broadcast with no status
		// reports -3.
		listener.onResult(new PlaylistResult(event, status == null ? null : PlaylistStatus.valueOf(status)));
	}
}
