/*
 * Robolectric tests of AudioService playback. ShadowMediaPlayer is given a 1000 ms duration for
 * each path, and the main looper is advanced by hand so that tracks complete on demand. setUp
 * hands AudioService a loaded playlist of ONE then TWO, which the service follows after a track
 * ends. playing advances the time and checks what the service's player is playing.
 */
package com.alvaza.scporiginalvoice.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String ONE = "http://example.com/audio/track1.mp3";
    static final String TWO = "http://example.com/audio/track2.mp3";
    static final String CACHED_ONE = "/data/audio_cache/track1.mp3";
    final Playlist loaded = new Playlist("p", "Loaded");

    @Before
    public void setUp() {
        for (String path : new String[] {ONE, TWO, CACHED_ONE}) {
            // MediaInfo(1000, 0) makes each source last 1000 ms and prepare with no delay, so
            // playback starts on the first idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        loaded.tracks.add(new AudioItem(ONE, ONE, null, null));
        loaded.tracks.add(new AudioItem(TWO, TWO, null, null));
        AudioService.onPlaylistLoaded(loaded);
    }

    static Intent play(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioService.class).putExtra(AudioService.EXTRA_PATH, path);
    }

    /** Lets the given time pass, then checks the service's player is playing the path. */
    static MediaPlayer playing(AudioService service, int millis, String path) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
        assertEquals(State.STARTED, shadowOf(service.player).getState());
        return service.player;
    }

    @Test
    public void playsCachedTrackThenNextOfLoadedPlaylist() {
        // The cached file is played, while EXTRA_TRACK_PATH gives its place in the playlist as
        // ONE, so TWO follows.
        Intent cached = play(CACHED_ONE).putExtra(AudioService.EXTRA_TRACK_PATH, ONE);
        AudioService service = Robolectric.buildService(AudioService.class, cached).create().startCommand(0, 1).get();
        MediaPlayer first = playing(service, 0, CACHED_ONE);
        // After 1000 ms the cached copy completes, TWO starts on a new player and the first player
        // is released.
        playing(service, 1000, TWO);
        assertEquals(State.END, shadowOf(first).getState());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // TWO has no successor, so once it completes the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void newStartReplacesTrackAndStopEndsPlayback() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, play(ONE)).create().startCommand(0, 1);
        MediaPlayer first = playing(controller.get(), 0, ONE);
        // A second start with another path plays it at once and releases the first player;
        // destroying the service releases the second.
        controller.withIntent(play(TWO)).startCommand(0, 2);
        MediaPlayer second = playing(controller.get(), 0, TWO);
        assertEquals(State.END, shadowOf(first).getState());
        controller.destroy();
        assertEquals(State.END, shadowOf(second).getState());
    }

    @Test
    public void stopsAfterTrackNotInExpandedPlaylist() {
        Playlist expanded = new Playlist("p", "Expanded");
        expanded.tracks.add(new AudioItem(TWO, TWO, null, null));
        // Expanded on top of the playlist loaded in setUp. ONE is not in it, so after ONE
        // completes the service stops itself and leaves the player completed rather than released.
        AudioService.onPlaylistExpanded(expanded);
        AudioService service = Robolectric.buildService(AudioService.class, play(ONE)).create().startCommand(0, 1).get();
        playing(service, 0, ONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(service.player).getState());
    }
}
