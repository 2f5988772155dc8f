/*
 * Drives the two player screens under Robolectric as a user would. Each parameter row gives a
 * screen class, its playlist manager, the expected first track title and three expected info
 * texts. setUp mounts storage, clears the cache registration and both current playlists, binds a
 * real AudioCacheService, and serves three audio bytes at every path on a loopback server. until
 * idles the main looper and starts by hand every service the screen requested; AudioService
 * requests are only recorded in played. start seeds or leaves the playlist file, opens the screen
 * and waits for its list to fill. longPress waits for the info dialog or for a toast.
 */
package com.alvaza.scporiginalvoice.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each screen as a user uses it: started by Robolectric, its tracks tapped and long-pressed. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * The second screen shows genre and a duration, while the first shows a year. Remote tracks
     * get empty tag fields on both screens.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return List.of(
                new Object[] {AudioPlayerActivity.class, PlaylistManager.class, "Track 1",
                        "Title: Item\nArtist: Artist\nAlbum: \nYear: 1999\nPath: /music/tagged.mp3",
                        "Title: Item\nArtist: \nAlbum: \nYear: \nPath: /music/plain.mp3",
                        "Title: Remote\nArtist: \nAlbum: \nYear: \nPath: http://127.0.0.1:9/remote.mp3"},
                new Object[] {Audioplayer_1600078182_908368e0c0.class, Audioplayer_1600078182_908368e0c0_PlaylistManager.class, "Voice 1",
                        "Title: Tag\nArtist: Artist\nAlbum: \nGenre: \nDuration: 00:03\nPath: /music/tagged.mp3",
                        "Title: \nArtist: \nAlbum: \nGenre: \nDuration: 00:00\nPath: /music/plain.mp3",
                        "Title: \nArtist: \nAlbum: \nGenre: \nDuration: 00:00\nPath: http://127.0.0.1:9/remote.mp3"});
    }

    final Class<? extends AudioPlayerActivity> screen;
    final Class<?> manager;
    final String firstTrack;
    final String[] info;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per AudioService start, in order, each as the path to play followed by "as" and
     * the track path.
     */
    final List<String> played = new ArrayList<>();
    ActivityController<? extends AudioPlayerActivity> controller;
    HttpServer server;

    public PlayerScreensTest(Class<? extends AudioPlayerActivity> screen, Class<?> manager, String firstTrack,
            String tagged, String plain, String remote) {
        this.screen = screen;
        this.manager = manager;
        this.firstTrack = firstTrack;
        info = new String[] {tagged, plain, remote};
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the static cache registration and both managers' current playlists, so each test
        // starts with nothing loaded.
        AudioCacheService.registerCache(AudioPlayerActivity.CACHE_NAME, null);
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1600078182_908368e0c0_PlaylistManager.setCurrentPlaylist(null);
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService returns this created instance's binder, so the screen uses
        // it without a service start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with a three-byte audio body, enough for the cache to store a remote
        // track.
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[] {1, 2, 3});
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the services the screen starts (noting what AudioService is told to play, and as which track; the cache is bound) until done. */
    void until(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 20 ms. The condition is checked before each round and asserted once
        // more at the end.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service start queued since the last round. AudioService starts are only
            // recorded, and AudioCacheService is skipped because it is already bound. Any other
            // service is built and given the intent so its work and broadcasts take place.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> c = Class.forName(s.getComponent().getClassName());
                if (c == AudioService.class) played.add(s.getStringExtra(AudioService.EXTRA_PATH) + " as " + s.getStringExtra(AudioService.EXTRA_TRACK_PATH));
                else if (c != AudioCacheService.class) Robolectric.buildService(c.asSubclass(Service.class), s).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    String playlistFile() {
        // Chooses, by screen, the playlist file that start seeds and that the tests check for.
        return screen == AudioPlayerActivity.class ? "Audioplayer_1600078097_803bc4aa7d.playlist" : "Audioplayer_1600078182_908368e0c0.playlist";
    }

    RecyclerView start(int tracks) throws Exception {
        // setup runs the screen from create through resume; until then runs the services it
        // starts.
        controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Done once the RecyclerView has laid out exactly that many rows.
        until(() -> list.getChildCount() == tracks);
        return list;
    }

    RecyclerView start(AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.addAll(List.of(tracks));
        // Writes the saved file first, so the screen loads these tracks instead of expanding its
        // built-in ones.
        new Playlist.PlaylistLoader(playlist).write(app, playlistFile());
        return start(tracks.length);
    }

    static AudioItem track(String title, String path) {
        return new AudioItem(title, path, "", "audio/mpeg");
    }

    PlaylistStatus status() {
        try {
            // readStatus is static on each manager, so it is looked up by reflection on this row's
            // class.
            return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoads() throws Exception {
        // With no saved file, the screen expands its two built-in tracks and then saves them.
        RecyclerView list = start(2);
        until(() -> status() == PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath(playlistFile()).exists());
        // The shown titles are printed to the test output; only the first one is asserted.
        StringBuilder shown = new StringBuilder("screen " + controller.get().getTitle() + ":");
        for (int i = 0; i < list.getChildCount(); i++) shown.append(" [").append(((TextView) list.getChildAt(i)).getText()).append("]");
        System.out.println(shown);
        assertEquals(firstTrack, ((TextView) list.getChildAt(0)).getText().toString());

        controller.pause().stop().destroy();
        // Clearing the static current playlists makes the second start read the saved file instead
        // of reusing the one in memory, which status FRESH confirms.
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1600078182_908368e0c0_PlaylistManager.setCurrentPlaylist(null);
        start(2);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void tapPlaysLocalTrackAndRemoteOneOnceCached() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
        // A URL outside the test server, tapped later while storage is unmounted.
        String other = "http://127.0.0.1:9/other.mp3";
        RecyclerView list = start(track("Local", "/music/local.mp3"), track("Remote", url), track("Other", other));
        // Tapping the local track plays it at once. Tapping the remote track downloads it into the
        // cache instead of playing it.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // Once the remote track is cached, the screen starts an autoplay activity intent, which is
        // delivered by hand below.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Only the local track has played so far; the remote one plays only after caching.
        assertEquals(List.of("/music/local.mp3 as /music/local.mp3"), played);
        AudioCacheApi cache = controller.get().audioCache;
        assertTrue(cache.isCachedFile(url));
        String cached = cache.getCachedFilePath(url) + " as " + url;
        // The cached copy lies under audio_cache and keeps the URL's file name.
        assertTrue(cached.contains("audio_cache/remote.mp3 as "));
        Intent autoplay = shadowOf(app).getNextStartedActivity();
        // Delivering the autoplay intent to the open screen plays the cached file, with the URL
        // kept as the track path.
        controller.newIntent(autoplay);
        until(() -> played.size() == 2);
        assertEquals(cached, played.get(1));

        // a closed screen is created anew by the autoplay intent
        controller.pause().stop().destroy();
        // A new screen built with the same intent plays the cached file again.
        controller = Robolectric.buildActivity(screen, autoplay).setup();
        until(() -> played.size() == 3);
        assertEquals(cached, played.get(2));

        // with storage not writable nothing is downloaded, and the URL plays
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RecyclerView reopened = controller.get().findViewById(R.id.track_list);
        until(() -> reopened.getChildCount() == 3);
        reopened.getChildAt(2).performClick();
        until(() -> played.size() == 4);
        assertEquals(other + " as " + other, played.get(3));
    }

    /** Long-presses a track and returns the message of dialog 2, or of the toast that came instead. */
    String longPress(RecyclerView list, int position) throws Exception {
        // Resets both shadows so the toast count and the latest dialog refer to this press only.
        ShadowToast.reset();
        ShadowDialog.reset();
        list.getChildAt(position).performLongClick();
        // A progress dialog appears at once while the info is gathered.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Ends on a toast, or on an AlertDialog that is not the progress dialog. ProgressDialog
        // extends AlertDialog, hence the second check.
        until(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the latest dialog is still the progress dialog, a toast came instead of info.
        if (dialog instanceof ProgressDialog) return ShadowToast.getTextOfLatestToast();
        // Showing info must have been preceded by a recorded service stop.
        assertNotNull(shadowOf(app).getNextStoppedService());
        dialog.dismiss();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        // Metadata is given only for the tagged path; its duration of 3000 ms shows as 00:03 on
        // the second screen.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Reading the broken path throws, which must end in the unable-to-get-info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        RecyclerView list = start(track("Item", "/music/tagged.mp3"), track("Item", "/music/plain.mp3"),
                track("Remote", "http://127.0.0.1:9/remote.mp3"), track("Broken", "/music/broken.mp3"));
        // Tracks 0 to 2 must give this row's tagged, plain and remote texts; the first screen
        // shows the stored title Item where the second shows the tag.
        for (int i = 0; i < 3; i++) assertEquals(info[i], longPress(list, i));
        assertEquals(app.getString(R.string.unable_to_get_track_info), longPress(list, 3));
    }

    @Test
    public void playlistErrorIsKeptAndToasted() throws Exception {
        // Content that is not a playlist makes the screen's load fail.
        try (FileOutputStream out = app.openFileOutput(playlistFile(), 0)) {
            out.write("not a playlist".getBytes());
        }
        controller = Robolectric.buildActivity(screen).setup();
        until(() -> ShadowToast.shownToastCount() > 0);
        // The status name is toasted as it stands and is kept for playlistError.
        assertEquals("ERROR_LOADING", ShadowToast.getTextOfLatestToast());
        assertEquals("ERROR_LOADING", controller.get().playlistError());
    }

    @Test
    public void menuItemOpensMarketLink() throws Exception {
        start(2);
        // Activity checks are off in this class, so the first link the launcher tries is recorded
        // as started.
        shadowOf(controller.get()).clickMenuItem(R.id.open_market);
        assertEquals("market://details?id=com.alvaza.scporiginalvoice.donate", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
