/*
 * Runs each job of three IntentService playlist managers (LOAD, EXPAND, SAVE and CANCEL) through
 * one parameterized class. The managers differ only in class, in action and extra prefixes, and in
 * which playlist fields EXPAND carries over. The constructor builds the prefixes from each row's
 * two name parts, and setUp clears the current playlists and records the five broadcasts under
 * that prefix. Static manager methods are reached by reflection through call. next hands out
 * broadcasts one at a time through the taken cursor, so each test reads them in the order the
 * service sent them.
 */
package com.alvaza.scporiginalvoice.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Each job of each of the three playlist managers, started on the service with its own action names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each row gives the manager, the two name parts its action and extra names are built from,
     * and the space-separated fields EXPAND copies from the current playlist.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return List.of(
                new Object[] {PlaylistManager.class, "exampledev", "Audioplayer_1600078097_803bc4aa7d", "currentIndex repeat shuffle autoPlay"},
                new Object[] {Audioplayer_1600078182_908368e0c0_PlaylistManager.class, "sampledev", "Audioplayer_1600078182_908368e0c0", "description date author comment"},
                new Object[] {Audioplayer_1600078153_07496f457d_PlaylistManager.class, "alvaza", "Audioplayer_1600078153_07496f457d", "description author category artwork"});
    }

    final Class<? extends IntentService> manager;
    final String prefix;
    final String extras;
    final List<String> copied;
    final List<Intent> received = new ArrayList<>();
    /**
     * Index of the next broadcast that next will hand out; it only moves forward.
     */
    int taken;
    Context app;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String domain, String player, String copied) {
        this.manager = manager;
        // Actions and broadcasts are this prefix followed by action.NAME or broadcast.NAME.
        prefix = "com." + domain + ".scporiginalvoice.donate." + player + ".PlaylistManager.";
        // Extra names leave out the player part that actions carry.
        extras = "com." + domain + ".scporiginalvoice.donate.PlaylistManager.extra.";
        this.copied = List.of(copied.split(" "));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        call("setCurrentPlaylist", Playlist.class, null);
        AudioService.playlist = null;
        FileDownloaderTest.record(app, received, Stream.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")
                .map(b -> prefix + "broadcast." + b).toArray(String[]::new));
    }

    Object call(String method, Class<?> type, Object arg) throws Exception {
        // A null type selects the no-argument method. All of these methods are static, so the
        // receiver is null.
        return type == null ? manager.getDeclaredMethod(method).invoke(null) : manager.getDeclaredMethod(method, type).invoke(null, arg);
    }

    PlaylistStatus readStatus() throws Exception {
        return (PlaylistStatus) call("readStatus", ContextWrapper.class, app);
    }

    Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist", null, null);
    }

    Intent job(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // A null filename leaves the extra out, as the cancel test does for CANCEL and for the
        // queued EXPAND.
        return filename == null ? intent : intent.putExtra(extras + "FILENAME", filename);
    }

    Intent expand(String filename) {
        // EXPAND builds tracks from these resource arrays. The save flag makes it also write the
        // file and broadcast PLAYLIST_SAVED.
        return job("EXPAND", filename).putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
    }

    Intent createLoadIntent(String filename) throws Exception {
        // Uses the manager's own factory for the load intent instead of job.
        return (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, filename);
    }

    ServiceController<? extends IntentService> start(Intent intent) {
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper until the next broadcast arrives, checks its action and returns it. */
    Intent next(String broadcast) throws Exception {
        // Up to 500 rounds, sleeping before each idle so the worker thread has time to post its
        // broadcast.
        for (int i = 0; i < 500 && received.size() <= taken; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + broadcast, received.size() > taken);
        // Consumes this broadcast, so the next call sees the one after it.
        Intent intent = received.get(taken++);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    String status(String broadcast) throws Exception {
        return next(broadcast).getStringExtra(extras + "STATUS");
    }

    /**
     * Every field is set, including a non-default index and all three flags, so a lossy round trip
     * would change fields().
     */
    static Playlist saved() {
        Playlist p = new Playlist("p1", "Saved");
        p.description = "Two tracks";
        p.date = "2020-09-14";
        p.author = "Author";
        p.comment = "Comment";
        p.category = "Voice";
        p.artwork = "cover.png";
        p.currentIndex = 1;
        p.repeat = p.shuffle = p.autoPlay = true;
        p.tracks.add(new AudioItem("One", "/music/one.mp3", "First", "audio/mpeg"));
        // The second track keeps a null description and a zero duration, covering those values
        // through save and load.
        p.tracks.add(new AudioItem("Two", "http://example.com/two.mp3", null, "audio/ogg"));
        p.tracks.get(0).duration = 61000;
        return p;
    }

    /**
     * Header fields are joined by "|", with index and flags run together, and each track is
     * appended as "|title|path|description|type|duration". A null field comes out as the text
     * null.
     */
    static String fields(Playlist p) {
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.description, p.date, p.author, p.comment,
                p.category, p.artwork, "" + p.currentIndex + p.repeat + p.shuffle + p.autoPlay));
        for (AudioItem t : p.tracks) {
            s.append(String.join("|", "", t.title, t.path, t.description, t.trackType, "" + t.duration));
        }
        return s.toString();
    }

    void write(String filename, String content) throws Exception {
        // Writes raw content straight into the app's files directory, where the manager resolves
        // filenames.
        Files.write(new File(app.getFilesDir(), filename).toPath(), content.getBytes());
    }

    @Test
    public void loadReadsSavedPlaylistAndTellsAudioService() throws Exception {
        // Saves through PlaylistLoader, the same format the manager reads back.
        new Playlist.PlaylistLoader(saved()).write(app, "saved.json");
        start(job("LOAD", "saved.json"));
        assertEquals("p1", next("PLAYLIST_LOADED").getStringExtra(extras + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus());
        assertEquals(fields(saved()), fields(current()));
        // The loaded playlist must be the very object that AudioService holds.
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        ServiceController<? extends IntentService> c = start(job("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        // A timestamp of 1 makes the file old enough for the job intent's age check to report
        // STALE.
        write("old.json", "{\"timestamp\":1,\"id\":\"old\",\"tracks\":[]}");
        c.withIntent(job("LOAD", "old.json")).startCommand(0, 2);
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        write("bad.json", "not json");
        c.withIntent(job("LOAD", "bad.json")).startCommand(0, 3);
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        // An empty filename fails as the request itself, broadcast as ERROR rather than
        // PLAYLIST_NOT_LOADED.
        c.withIntent(job("LOAD", "")).startCommand(0, 4);
        assertEquals("ERROR_LOADING", status("ERROR"));
        // None of the failed loads set a current playlist.
        assertNull(current());
        // createLoadIntent gives a max age of 0, which turns the age check off: the old file loads.
        c.withIntent(createLoadIntent("old.json")).startCommand(0, 5);
        assertEquals("old", next("PLAYLIST_LOADED").getStringExtra(extras + "PLAYLIST_ID"));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThemForLoad() throws Exception {
        Playlist base = saved();
        // EXPAND works on the current playlist, so it is set both in the manager and in
        // AudioService.
        call("setCurrentPlaylist", Playlist.class, base);
        AudioService.onPlaylistLoaded(base);
        ServiceController<? extends IntentService> c = start(expand("expanded.json"));
        assertEquals("p1", next("PLAYLIST_EXPANDED").getStringExtra(extras + "PLAYLIST_ID"));
        // With the save flag, the expanded playlist is saved right away, leaving status SAVED.
        assertEquals("expanded.json", next("PLAYLIST_SAVED").getStringExtra(extras + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus());
        Playlist expanded = current();
        assertEquals("p1|Saved", expanded.id + "|" + expanded.name);
        for (String f : List.of("description", "date", "author", "comment", "category", "artwork", "currentIndex", "repeat", "shuffle", "autoPlay")) {
            // Fields listed for this manager must equal the base playlist's; every other field
            // must keep a new Playlist's default.
            Object want = copied.contains(f) ? Playlist.class.getField(f).get(base) : Playlist.class.getField(f).get(new Playlist(null, null));
            assertEquals(f, want, Playlist.class.getField(f).get(expanded));
        }
        // Drops the header so only the tracks built from the arrays are compared; the base
        // playlist's own tracks must be gone.
        String tracks = fields(expanded).substring(fields(expanded).indexOf("|Track"));
        assertEquals("|Track 1|http://example.com/audio/track1.mp3|The first track.|audio/mpeg|0"
                + "|Track 2|http://example.com/audio/track2.mp3|The second track.|audio/mpeg|0", tracks);
        assertSame(expanded, AudioService.playlist);
        // Loading the saved file must give back the same fields.
        c.withIntent(job("LOAD", "expanded.json")).startCommand(0, 2);
        next("PLAYLIST_LOADED");
        assertEquals(fields(expanded), fields(current()));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        call("setCurrentPlaylist", Playlist.class, saved());
        start(job("SAVE", "current.json"));
        assertEquals("current.json", next("PLAYLIST_SAVED").getStringExtra(extras + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "current.json");
        assertEquals(fields(saved()), fields(loader.buildPlaylist(app)));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        // No current playlist was set, so EXPAND fails and SAVE must write no file.
        ServiceController<? extends IntentService> c = start(expand("x.json"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        c.withIntent(job("SAVE", "x.json")).startCommand(0, 2);
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus());
        assertFalse(new File(app.getFilesDir(), "x.json").exists());
    }

    @Test
    public void cancelReachesRunningLoadAndQueuedExpand() throws Exception {
        // The LOAD blocks reading a pipe until the test writes to it, after the CANCEL.
        File pipe = new File(app.getFilesDir(), "pipe.json");
        // An exit code of 0 confirms that mkfifo created the pipe.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Playlist seeded = saved();
        call("setCurrentPlaylist", Playlist.class, seeded);
        // createLoadIntent turns the age check off, so once the pipe content arrives only the
        // cancel stands in the way of the load.
        ServiceController<? extends IntentService> c = start(createLoadIntent("pipe.json"));
        // Waits up to about five seconds for the worker to report LOADING, so the CANCEL meets a
        // running load.
        for (int i = 0; i < 500 && readStatus() != PlaylistStatus.LOADING; i++) {
            Thread.sleep(10);
        }
        // Queued behind the running LOAD, since an IntentService handles one intent at a time.
        c.withIntent(expand(null)).startCommand(0, 2);
        // The CANCEL must affect both the running LOAD and the EXPAND still waiting, as the two
        // ERROR broadcasts below show.
        c.withIntent(job("CANCEL", null)).startCommand(0, 3);
        // Writing unblocks the read, so the LOAD can return and report its cancellation.
        write("pipe.json", "{\"timestamp\":1,\"id\":\"piped\",\"tracks\":[]}");
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        // Neither cancelled job replaced the seeded current playlist.
        assertSame(seeded, current());
    }
}
