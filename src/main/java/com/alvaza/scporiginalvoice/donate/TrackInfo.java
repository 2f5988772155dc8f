/*
 * Immutable: all four tags are set once in the constructor and then passed to
 * TrackInfoListener.onTrackInfo.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * The tags read from a track's file.
 */
final class TrackInfo
{
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
