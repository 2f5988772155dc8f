/*
 * Reuses all of AudioPlayerActivity's behavior and overrides only its hook methods, so this
 * screen's playlist file, manager, resource arrays, listener classes and info fields are separate
 * from the base screen's. The base class calls these hooks from onResume, handlePlaylistResult,
 * onTrackLongClicked and its dialog code, so each override must fit what the base expects.
 * loadIntent and expandPlaylist must use the same file name, and currentPlaylist must read the
 * same manager that expandPlaylist fills.
 */
package com.alvaza.scporiginalvoice.donate;

import android.content.Intent;
import android.text.format.DateUtils;

/**
 * The second player screen: AudioPlayerActivity with its own playlist manager, playlist, listeners
 * and dialog text.
 */
public class Audioplayer_1600078182_908368e0c0 extends AudioPlayerActivity
{
	/**
	 * Returned by playlistError and toasted by handlePlaylistResult when a playlist fails.
	 */
	String errorMessage;
	String trackPath;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	/**
	 * In milliseconds; infoText shows it as elapsed time.
	 */
	long trackDuration;
	boolean trackLoaded;

	@Override
	String playlistFile()
	{
		return "Audioplayer_1600078182_908368e0c0.playlist";
	}

	@Override
	String playlistPrefix()
	{
		return Audioplayer_1600078182_908368e0c0_PlaylistManager.getPrefix();
	}

	@Override
	String statusExtra()
	{
		return Audioplayer_1600078182_908368e0c0_PlaylistManager.EXTRA_STATUS;
	}

	@Override
	Intent loadIntent()
	{
		return Audioplayer_1600078182_908368e0c0_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audioplayer_1600078182_908368e0c0_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void expandPlaylist()
	{
		// As in the base class, the manager gets an empty playlist named after this screen's file
		// before the expand request.
		Audioplayer_1600078182_908368e0c0_PlaylistManager.setCurrentPlaylist(new Playlist(playlistFile(), getTitle().toString()));
		Intent intent = new Intent(Audioplayer_1600078182_908368e0c0_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1600078182_908368e0c0_PlaylistManager.class);
		intent.putExtra(Audioplayer_1600078182_908368e0c0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1600078182_908368e0c0_files);
		intent.putExtra(Audioplayer_1600078182_908368e0c0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1600078182_908368e0c0_titles);
		intent.putExtra(Audioplayer_1600078182_908368e0c0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1600078182_908368e0c0_descriptions);
		intent.putExtra(Audioplayer_1600078182_908368e0c0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1600078182_908368e0c0_track_types);
		// This manager takes the save name under EXTRA_SAVE_FILENAME rather than EXTRA_FILENAME.
		intent.putExtra(Audioplayer_1600078182_908368e0c0_PlaylistManager.EXTRA_SAVE_FILENAME, playlistFile());
		intent.putExtra(Audioplayer_1600078182_908368e0c0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@Override
	PlaylistListenerHolder.ResultListener resultListener(AudioItem item)
	{
		return new Audioplayer_1600078182_908368e0c0_PlaylistResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item)
	{
		return new Audioplayer_1600078182_908368e0c0_TrackInfoLoadedListener(this, item);
	}

	@Override
	Runnable remoteTrackInfo(AudioItem item)
	{
		return new Audioplayer_1600078182_908368e0c0_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable noTrackInfo()
	{
		return new Audioplayer_1600078182_908368e0c0_UnableToGetTrackInfoRunnable(this);
	}

	@Override
	String playlistError()
	{
		return errorMessage;
	}

	@Override
	void resetInfo()
	{
		// Clears only this screen's own fields; the base class's info fields are left as they are.
		trackPath = trackTitle = trackArtist = trackAlbum = trackGenre = "";
		trackDuration = 0;
	}

	@Override
	String infoText()
	{
		// The duration is cut to whole seconds. For example, 215000 ms gives 215, which
		// formatElapsedTime shows as 03:35.
		return getString(R.string.audioplayer_1600078182_908368e0c0_track_info_text, trackTitle, trackArtist, trackAlbum,
				trackGenre, DateUtils.formatElapsedTime(trackDuration / 1000), trackPath);
	}
}
