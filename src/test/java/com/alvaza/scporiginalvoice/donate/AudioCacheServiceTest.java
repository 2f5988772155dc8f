/*
 * Robolectric tests of the audio cache service. Downloads are served by a local JDK HttpServer,
 * broadcasts are gathered into received, and until drives the started services and the main looper
 * until a condition holds. Each test binds a fresh AudioCacheService and drives it through
 * AudioCacheApi or command intents. It then waits with await for the expected broadcast before
 * checking files, items and statuses. The last test calls AudioCacheMap's file naming directly,
 * without a service.
 */
package com.alvaza.scporiginalvoice.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * AC and LOADER are the action prefixes of the cache's broadcasts and its loader's broadcasts;
     * X prefixes every extra name.
     */
    static final String P = "com.alvaza.scporiginalvoice.donate.", AC = P + "AudioCache.broadcast.", X = P + "extra.",
            LOADER = P + "AudioCacheLoader.broadcast.";
    /**
     * The body of every served file; paths under /slow send it twice.
     */
    static final byte[] AUDIO = "ID3 audio".getBytes();
    static final CacheItem.Status READY = CacheItem.Status.READY;
    HttpServer server;
    String base;
    Application app;
    ServiceController<AudioCacheService> svc;
    final List<ServiceController<?>> services = new ArrayList<>();
    final Map<String, ServiceController<?>> running = new HashMap<>();
    final List<Intent> received = new ArrayList<>();
    /**
     * Holds back the second half of each /slow response until a test or tearDown counts it down.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
            // Paths ending in .html are labelled text/html, the case the web-page test expects to
            // fail.
            ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // A /slow response declares twice the body length and sends one copy. It then waits up
            // to ten seconds on release before sending the second, which keeps that download in
            // DOWNLOADING.
            ex.sendResponseHeaders(200, AUDIO.length * (slow ? 2 : 1));
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO);
            out.flush();
            try {
                if (slow && release.await(10, TimeUnit.SECONDS)) out.write(AUDIO);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Hands received to FileDownloaderTest.record along with the actions of interest; of and
        // await search that list.
        FileDownloaderTest.record(app, received, AC + "STATUS_CHANGE", AC + "DOWNLOADING", AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE",
                AC + "DELETED", AC + "SAVED", AC + "LOADED", AC + "ERROR", LOADER + "ERROR", LOADER + "FILE_NOT_FOUND");
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a handler still blocked on a /slow
        // body can return.
        release.countDown();
        server.stop(0);
        for (ServiceController<?> c : services) c.destroy();
    }

    @SuppressWarnings("unchecked")
    AudioCacheApi bind() {
        // Also stores the controller in svc, which command needs, and in services for tearDown.
        services.add(svc = Robolectric.buildService(AudioCacheService.class).create());
        // Calls onBind directly, with no connection, and unwraps the ServiceBinder to reach the
        // API.
        return ((ServiceBinder<AudioCacheApi>) svc.get().onBind(new Intent())).getService();
    }

    void command(String action, String extra, String value) {
        // Sends the action as a start command straight to the bound service; the single extra
        // takes the X prefix.
        svc.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value)).startCommand(0, 1);
    }

    /**
     * Runs the services the app starts, one instance per class while it runs (as Android does),
     * and idles the main looper, until done.
     */
    void until(BooleanSupplier done) throws Exception {
        // At most 500 rounds with a 20 ms sleep each, so roughly ten seconds pass before the final
        // assertTrue fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                String name = s.getComponent().getClassName();
                ServiceController<?> c = running.get(name);
                // A controller is reused while its service has not stopped itself; after stopSelf,
                // the next intent creates a fresh instance, as a new service start would.
                if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
                    running.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
                }
                c.withIntent(s).startCommand(0, 1);
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The n-th broadcast of that action (or STATUS_CHANGE to that status), once it came. */
    Intent await(String what, int n) throws Exception {
        until(() -> of(what).size() >= n);
        // n counts from 1: await(x, 2) waits for two matches and returns the second.
        return of(what).get(n - 1);
    }

    List<Intent> of(String what) {
        // Matching the STATUS extra as well lets a status such as "CANCELLED" be awaited like an
        // action.
        return received.stream().filter(b -> what.equals(b.getAction()) || what.equals(b.getStringExtra(X + "STATUS")))
                .collect(Collectors.toList());
    }

    @Test
    public void downloadStoresFileInCacheFolderAndAnswersRepeats() throws Exception {
        AudioCacheApi api = bind();
        String url = base + "track.mp3";
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with an intent makes the finished download start the "play" activity checked
        // below.
        svc.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        String path = await(AC + "DOWNLOADED", 1).getStringExtra(X + "TO_PATH");
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alvaza.scporiginalvoice.donate/files/audio_cache/track.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isCachedFile(url));
        assertEquals(path, api.getCachedFilePath(url));
        assertEquals(url, api.getCacheKey(path));
        // The status changes must arrive in exactly this order, each one once.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), of(AC + "STATUS_CHANGE").stream()
                .map(b -> b.getStringExtra(X + "STATUS")).collect(Collectors.toList()));
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        // A repeated request for a cached URL succeeds without starting a downloader and is
        // answered with ALREADY_IN_CACHE, carrying the same path.
        assertTrue(api.requestDownload(url, false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(path, await(AC + "ALREADY_IN_CACHE", 1).getStringExtra(X + "TO_PATH"));

        // With storage unmounted, both a new download and a delete are refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(api.requestDownload(base + "other.mp3", false, false, null));
        assertFalse(api.deleteCachedFile(url));
        assertNull(shadowOf(svc.get()).getLastForegroundNotification()); // only a started download holds it
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        AudioCacheApi api = bind();
        String url = base + "slow.mp3";
        api.requestDownload(url, false, false, null);
        await(AC + "DOWNLOADING", 1);
        api.cancelDownload(url);
        // The first CANCELLED follows the cancel request; the test expects a second one once the
        // held body is released.
        await("CANCELLED", 1);
        // The downloader's stopSelf() on a cancel ends it on Android, dropping the queued intent.
        running.get(FileDownloader.class.getName()).destroy();
        release.countDown();
        await("CANCELLED", 2);
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(url).status);
        assertFalse(api.isCachedFile(url));
        assertFalse(new File(api.getCachedFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesFileAndKeepsItem() throws Exception {
        AudioCacheApi api = bind();
        String url = base + "gone.mp3";
        api.requestDownload(url, false, false, null);
        String path = await(AC + "DOWNLOADED", 1).getStringExtra(X + "TO_PATH");
        // Deleting removes the file but keeps the item, so a second delete returns false.
        command("DELETE", "FROM_URI", url);
        assertEquals(path, await(AC + "DELETED", 1).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(api.isItemPresent(url));
        assertFalse(api.isCachedFile(url));
        assertFalse(api.deleteCachedFile(url));
    }

    @Test
    public void webPageEndsInErrorForItsKey() throws Exception {
        AudioCacheApi api = bind();
        String url = base + "page.html";
        api.requestDownload(url, false, false, null);
        Intent error = await(AC + "ERROR", 1);
        assertEquals(url, error.getStringExtra(X + "FILE"));
        // The text/html Content-Type alone fails the download; the error names the URL under FILE
        // and the type in its message.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(url).status);
        assertFalse(api.isCachedFile(url));
        assertFalse(new File(api.getCachedFilePath(url)).exists());
    }

    @Test
    public void cacheSurvivesRestart() throws Exception {
        AudioCacheApi api = bind();
        api.selectCache("kept");
        String url = base + "kept.mp3";
        api.requestDownload(url, false, false, null);
        await(AC + "SAVED", 1); // the finished download saves the cache
        // An explicit SAVE_CACHE for the same name gives the second SAVED.
        command("SAVE_CACHE", "FILENAME", "kept");
        await(AC + "SAVED", 2);
        svc.destroy();
        AudioCacheService.registerCache("kept", null); // a new process holds no maps
        AudioCacheApi again = bind();
        again.setItemFlag("unnamed", true); // recorded before any cache is selected
        again.selectCache("kept");
        await(AC + "LOADED", 1);
        assertTrue(again.isCachedFile(url) && again.isCachedFile("unnamed"));
        // The lookup from path back to key also survives the reload.
        assertEquals(url, again.getCacheKey(again.getCachedFilePath(url)));
    }

    @Test
    public void mergeAndDeleteTakesInOtherCacheFile() throws Exception {
        AudioCacheApi api = bind();
        api.selectCache("old");
        await(LOADER + "FILE_NOT_FOUND", 1);
        api.setItemFlag("a", true);
        api.selectCache("new"); // saves "old"
        await(AC + "SAVED", 1);
        api.setItemFlag("b", true);
        // Merging loads "old" into the selected "new" and broadcasts LOADED. Afterwards "new"
        // holds both flags and "old" is gone from the registry.
        api.requestMergeAndDelete("old");
        await(AC + "LOADED", 1);
        assertTrue(api.isCachedFile("a") && api.isCachedFile("b"));
        assertTrue(AudioCacheService.findCache("new").isCached("a"));
        assertNull(AudioCacheService.findCache("old"));
        // The removal of the file is polled for rather than checked at once.
        until(() -> !app.getFileStreamPath("old").exists());
        api.requestMergeAndDelete("old");
        // With "old" merged and deleted, a second request starts no loader.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedByUpdater() throws Exception {
        AudioCacheApi api = bind();
        api.selectCache("first");
        await(LOADER + "FILE_NOT_FOUND", 1);
        String url = base + "late.mp3";
        api.requestDownload(url, false, false, null);
        // The switch happens before the download finishes. The finished item is missing from
        // "second", yet reselecting "first" from its file shows it recorded there with the
        // downloaded path.
        api.selectCache("second");
        String path = await(AC + "DOWNLOADED", 1).getStringExtra(X + "TO_PATH");
        assertFalse(api.isItemPresent(url));
        AudioCacheService.registerCache("first", null);
        api.selectCache("first");
        await(AC + "LOADED", 1);
        assertTrue(api.isCachedFile(url));
        assertEquals(path, api.getCachedFilePath(url));
    }

    @Test
    public void evictionDeletesLeastRecentlyUsedFile() throws Exception {
        AudioCacheApi api = bind();
        String url = base + "old.mp3";
        api.requestDownload(url, false, false, null);
        String path = await(AC + "DOWNLOADED", 1).getStringExtra(X + "TO_PATH");
        api.setItemStatus("first", READY);
        api.isCachedFile(url); // used after "first"
        // With N = defaultCacheSize(), url, "first" and these N-1 keys make N+1 items, so one is
        // evicted. It is "first", because reading url made url the more recent of the two.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) api.setItemStatus("k" + i, READY);
        assertFalse(api.isItemPresent("first"));
        assertTrue(api.isItemPresent(url));
        // One more key evicts url, which is now least recent; this deletes its file and broadcasts
        // DELETED with its URI.
        api.setItemStatus("last", READY);
        assertEquals(url, await(AC + "DELETED", 1).getStringExtra(X + "FROM_URI"));
        assertFalse(api.isItemPresent(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void brokenOrMissingCacheFilesAreReported() throws Exception {
        AudioCacheApi api = bind();
        try (OutputStream out = app.openFileOutput("broken", 0)) {
            out.write("not a cache".getBytes());
        }
        api.selectCache("broken");
        // Unparseable content is reported by the loader with the file name, then by the cache
        // service as ERROR.
        assertEquals("broken", await(LOADER + "ERROR", 1).getStringExtra(X + "FILENAME"));
        await(AC + "ERROR", 1);
        assertFalse(api.isItemPresent("a"));
        api.requestMergeAndDelete("missing");
        // A missing file for a merge is reported as FILE_NOT_FOUND with MERGE_AND_DELETE set.
        assertTrue(await(LOADER + "FILE_NOT_FOUND", 1).getBooleanExtra(X + "MERGE_AND_DELETE", false));
        api.requestMergeAndDelete("missing"); // remembered as not found: nothing is loaded
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void fileNamesKeepExtensionAndStayUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Registers "song.ogg" for the first URL, so a name for a different URL with the same last
        // segment must differ.
        map.setFileName("http://a/x/song.ogg", map.createFileName("http://a/x/song.ogg"));
        assertEquals("song-1.ogg", map.createFileName("http://b/y/song.ogg"));
        assertEquals("song.ogg", map.createFileName("http://a/x/song.ogg"));
        // A URL with no file segment falls back to "audio", and an unknown path maps to the empty
        // key.
        assertEquals("audio", map.createFileName("http://a/"));
        assertEquals("", map.getKey("/nowhere/song.ogg"));
    }
}
