/*
 * A single-method callback taking a TrackInfo, so a lambda can implement it.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * Gets a track's tags on the UI thread, or null when its file has none.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
