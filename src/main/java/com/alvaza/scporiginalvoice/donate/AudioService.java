/*
 * Plays one track at a time with a single MediaPlayer. Each start command releases the old player,
 * prepares a new one asynchronously and starts it in onPrepared. trackPath records which playlist
 * entry is playing, and onCompletion looks it up in the static playlist that the playlist managers
 * publish through onPlaylistLoaded and onPlaylistExpanded. The service cannot be bound, and
 * START_NOT_STICKY keeps the system from restarting it with a null intent after it is killed.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The music service. Each start plays the file or URL in EXTRA_PATH, replacing the track playing.
 * EXTRA_TRACK_PATH names the playlist track it is (a cached file's URL), by default EXTRA_PATH.
 * When a track of the playlist the managers last loaded or expanded ends, the next one plays;
 * after any other track the service stops itself.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final String EXTRA_PATH = "com.alvaza.scporiginalvoice.donate.extra.PATH";
    public static final String EXTRA_TRACK_PATH = "com.alvaza.scporiginalvoice.donate.extra.TRACK_PATH";
    /**
     * Set by the managers' worker threads, read on the main thread.
     */
    static volatile Playlist playlist;
    MediaPlayer player;
    private String trackPath;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    /**
     * The expanded playlist replaces the one kept, so its tracks lead on.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent.getStringExtra(EXTRA_PATH);
        String track = intent.getStringExtra(EXTRA_TRACK_PATH);
        // A start without EXTRA_TRACK_PATH treats the played path as its own track.
        play(path, track != null ? track : path);
        return START_NOT_STICKY;
    }

    private void play(String newPath, String track) {
        // Releasing first makes a new start replace the current track, and the old player's
        // completion never fires.
        release();
        trackPath = track;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(newPath);
            // prepareAsync returns at once and playback starts in onPrepared, so the main thread
            // is not blocked while a URL is fetched.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A data source that cannot be set stops the whole service.
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (p != null) {
            // The test i + 1 < size leaves out the last track, so finishing it stops the service.
            // For example, with three tracks the check runs for indexes 0 and 1 only.
            for (int i = 0; i + 1 < p.tracks.size(); i++) {
                if (p.tracks.get(i).path.equals(trackPath)) {
                    String next = p.tracks.get(i + 1).path;
                    // The next track plays from its playlist path, not through the cache.
                    play(next, next);
                    return;
                }
            }
        }
        stopSelf();
    }

    private void release() {
        if (player != null) {
            // stop is called only while playing; release alone handles the other states.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
