/*
 * Exercises the FileDownloader service under Robolectric against a loopback HTTP server and checks
 * the local broadcasts it sends and the files it leaves behind. setUp starts the server with three
 * paths: a complete audio body, a short HTML page, and a slow body that stalls halfway until the
 * test releases it. It also registers a receiver that appends every downloader broadcast to
 * received. Each test builds start intents with download, starts them on a service controller,
 * then calls await, which idles the main looper and polls received until enough broadcasts of one
 * action have arrived. The two latches let the cancel test act only while the slow body is half
 * sent.
 */
package com.alvaza.scporiginalvoice.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Served as the audio body; the written file and the progress byte count are compared against
     * it, e.g. its 20 bytes.
     */
    static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    HttpServer server;
    String base;
    Context app;
    File dir;
    /**
     * Filled by the receiver from record, so it grows only while the main looper is idled. It is
     * never cleared within a test, which is why later awaits ask for counts of 2, 3 or 4.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the slow handler once the first half of its body is flushed, so the cancel
     * test knows the download is under way.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The slow handler waits on this, for at most ten seconds, before writing the second half. The
     * cancel test counts it down only after sending the cancel, so the download cannot finish
     * first.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = Files.createTempDirectory("dl").toFile();
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals AUDIO's length, so the body is complete after a single
            // write.
            ex.sendResponseHeaders(200, AUDIO.length);
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Declares two bytes and sends exactly two, a complete body whose text/html type is
            // what the error test rejects.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("<p".getBytes());
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> {
            // Declares twice AUDIO's length but sends only the first half before blocking, so the
            // client sees a download still in progress while the test cancels.
            ex.sendResponseHeaders(200, AUDIO.length * 2);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO);
            out.flush();
            requested.countDown();
            try {
                // A timeout or interruption while waiting is swallowed, and the exchange is closed
                // either way.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Listens for all five downloader actions, so the tests can assert on the full sequence
        // and order of broadcasts.
        record(app, received, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    /** Adds each local broadcast of the given actions to received. */
    static void record(Context app, List<Intent> received, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver per call, appending each matching intent in order of arrival.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A null url or target leaves that extra out, which the error test uses to reach the
     * invalid-parameters case.
     */
    Intent download(String url, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        if (url != null) intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        if (to != null) intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        return intent;
    }

    /** Idles the main looper until {@code count} broadcasts of that action have arrived. */
    List<String> await(String action, int count) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        // Up to 500 rounds of 20 ms, about ten seconds, before failing with the actions seen so
        // far.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Rebuilt each round because received may have grown. The whole list is returned so
            // callers can assert order as well as count.
            actions.clear();
            for (Intent intent : received) actions.add(intent.getAction());
            // Counts the action across every broadcast so far, so a count of 2 waits for a second
            // one after an earlier step of the same test.
            if (actions.stream().filter(action::equals).count() >= count) return actions;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " in " + actions);
    }

    /**
     * The latest broadcast, used to read the extras of the event just awaited.
     */
    Intent last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void downloadsFileAndReportsEachStep() throws Exception {
        File to = new File(dir, "track.mp3");
        // a cancel that matches no running download is queued first, and reports nothing
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // Both commands reach one service instance: startId 1 is the cancel, startId 2 the
        // download.
        Robolectric.buildService(FileDownloader.class, cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/track.mp3"))
                .create().startCommand(0, 1).withIntent(download(base + "/track.mp3", to)).startCommand(0, 2);
        List<String> actions = await(FileDownloader.BROADCAST_DOWNLOADED, 1);
        // Exactly three broadcasts, so the earlier cancel sent nothing and one progress report
        // covered the whole body.
        assertEquals(List.of(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), actions);
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
        assertEquals(to.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Index 1 is the PROGRESS broadcast; its byte count equals the full 20-byte body.
        assertEquals(AUDIO.length, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        to.delete(); // to a folder, the file takes the URL's name
        // Passes the folder instead of a file; the file should come out as track.mp3, named from
        // the last URL segment.
        Robolectric.buildService(FileDownloader.class, download(base + "/track.mp3", dir)).create().startCommand(0, 1);
        // Count 2 because received still holds the first download's broadcasts.
        await(FileDownloader.BROADCAST_DOWNLOADED, 2);
        assertEquals(to.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void badAnswersEndInErrorWithMessage() throws Exception {
        // No context is registered for /missing, so the server answers 404, and the message must
        // carry that code.
        Robolectric.buildService(FileDownloader.class, download(base + "/missing", new File(dir, "a"))).create().startCommand(0, 1);
        await(FileDownloader.BROADCAST_ERROR, 1);
        assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        Intent html = download(base + "/page", new File(dir, "b"));
        ArrayList<String> unacceptable = new ArrayList<>(List.of("text/html"));
        // Listing text/html as unacceptable makes the service reject /page by its content type.
        html.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        Robolectric.buildService(FileDownloader.class, html).create().startCommand(0, 1);
        await(FileDownloader.BROADCAST_ERROR, 2);
        assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // A rejected response must leave no file at the target.
        assertFalse(new File(dir, "b").exists());

        // A missing source URL here, and a missing target path below, both end in the same
        // invalid-parameters message.
        Robolectric.buildService(FileDownloader.class, download(null, new File(dir, "c"))).create().startCommand(0, 1);
        await(FileDownloader.BROADCAST_ERROR, 3);
        assertEquals(app.getString(R.string.error_invalid_parameters), last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        Robolectric.buildService(FileDownloader.class, download(base + "/track.mp3", null)).create().startCommand(0, 1);
        await(FileDownloader.BROADCAST_ERROR, 4);
        assertEquals(app.getString(R.string.error_invalid_parameters), last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
        File to = new File(dir, "slow.mp3");
        String url = base + "/slow.mp3";
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download(url, to));
        controller.create().startCommand(0, 1);
        // Waits until the first half of the slow body has been sent, so the cancel meets a running
        // download.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        // The cancel goes to the same controller as startId 2 and names the download by its URL.
        controller.withIntent(cancel).startCommand(0, 2);
        // Released only after the cancel is queued, letting the handler finish its write and
        // close.
        release.countDown();
        // The test expects two CANCELLED broadcasts for this download before it checks.
        List<String> actions = await(FileDownloader.BROADCAST_CANCELLED, 2);
        assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertEquals(url, last().getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(to.exists());
        // Covers a partial file with a .part suffix as well as the target itself.
        assertFalse(new File(to.getPath() + ".part").exists());
    }
}
