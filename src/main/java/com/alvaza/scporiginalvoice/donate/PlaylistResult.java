/*
 * An immutable pair passed from PlaylistListenerHolder to ResultListener.onResult; the event comes
 * from the suffix of the broadcast action.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * One broadcast of a playlist manager: which it was and the status it carried (null if none).
 */
final class PlaylistResult
{
	enum Event
	{
		PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR
	}

	final Event event;
	final PlaylistStatus status;

	PlaylistResult(Event event, PlaylistStatus status)
	{
		this.event = event;
		this.status = status;
	}
}
