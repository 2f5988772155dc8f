/*
 * Runs stand-alone Android view parts, the file provider and Glide setup under Robolectric, each
 * as the platform would. The show helper builds a real activity, attaches a RecyclerView carrying
 * a three-item adapter and idles the main looper, so layout has run before any assertion. Tests
 * share nothing beyond the application Robolectric supplies.
 */
package com.alvaza.scporiginalvoice.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The stand-alone view parts, the file provider and the Glide module, each as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {
    /**
     * Gives three blank items so the layout manager has children to lay out; binding does nothing.
     */
    static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * The layout manager and adapter are set before the view enters the activity, and idling the
     * main looper flushes posted layout passes so the span count reflects the measured width.
     */
    RecyclerView show(RecyclerView view, int startSpans) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view.setLayoutManager(new ColumnGridLayoutManager(activity, startSpans));
        view.setAdapter(new Adapter());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The span count once shown, which a detach and a new attach keep. */
    int columns(int startSpans) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView view = show(new RecyclerView(context), startSpans);
        int count = ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding runs the detach and attach callbacks, and the assert checks a
        // fresh attach yields the same span count.
        parent.removeView(view);
        parent.addView(view);
        assertEquals(count, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
        return count;
    }

    @Test
    public void phoneKeepsOneColumn() {
        // Under default qualifiers a start of one span stays at one.
        assertEquals(1, columns(1));
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
    public void wideLandscapeScreenGetsColumnsNearTheTargetWidth() {
        // Content width 1200 with 3 spans targets 400px columns; 1600px fits 4 of them.
        assertEquals(4, columns(3));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        RecyclerView view = show(new DetachingRecyclerView(RuntimeEnvironment.getApplication()), 1);
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // This runs right after removal with no looper idle, so the adapter must be cleared during
        // detach itself, not in a posted task.
        assertNull(view.getAdapter());
    }

    @Test
    public void fileProviderServesAudioCacheFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric emulates external storage, and the provider's path configuration must cover
        // audio_cache or getUriForFile throws.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alvaza.scporiginalvoice.donate/files/audio_cache");
        dir.mkdirs();
        File file = new File(dir, "track.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The authority must match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(context, "com.alvaza.scporiginalvoice.donate.fileprovider", file);
        assertEquals("content", uri.getScheme());
        // Reading back through the content resolver proves the provider actually opens the file,
        // not only that it maps the path.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void glideStartsWithTheModulesDecodeFormat() throws Exception {
        // Glide.get builds the singleton, applying the app's module options; the format sits in a
        // private field, so reflection reads it.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
