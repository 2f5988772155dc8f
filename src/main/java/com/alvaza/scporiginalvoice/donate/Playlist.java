/*
 * Keeps a playlist in public fields and moves it between a JSON file and memory.
 * PlaylistLoader.read parses a private app file into a new Playlist, which buildPlaylist then
 * returns; write serialises the wrapped playlist back. Both drive a volatile state that another
 * thread may set to CANCELLED. PlaylistExpander is itself a Playlist: it fills its own tracks from
 * arrays and keeps its own cancellable state, so build just returns it.
 */
package com.alvaza.scporiginalvoice.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata, playback modes and tracks. PlaylistLoader keeps it in one JSON file
 * among the app's private files; PlaylistExpander builds one from resource arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String date;
    public String author;
    public String comment;
    public String category;
    public String artwork;
    /**
     * It is saved and restored as it stands, with no range check against tracks; a file without it
     * reads back as 0.
     */
    public int currentIndex;
    public boolean repeat;
    public boolean shuffle;
    public boolean autoPlay;
    /**
     * The list is final and filled only by appending: read adds to a new Playlist and expand adds
     * to itself, so calling expand twice duplicates the tracks.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file (made with no playlist) or writes one (made with the playlist to
     * write). The managers set state to CANCELLED from the main thread while read runs.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a cancel set on the main thread is seen by the thread running read. read
         * leaves RUNNING only for DONE or FAILED, so a CANCELLED set during a read stays.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch; kept in the file.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a read succeeds; write needs it to be set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, one that cannot be parsed IOException; both
         * leave the state FAILED. A cancel that arrives meanwhile stays CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING. A loader that is already CANCELLED still reads the
            // file and stores the playlist, but it keeps that state.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8 KB chunks, because JSONObject parses one
                // complete string, decoded here as UTF-8.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback keeps absent keys null. This matches write, where
                // org.json drops any key whose value is null.
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
                p.description = json.optString("description", null);
                p.date = json.optString("date", null);
                p.author = json.optString("author", null);
                p.comment = json.optString("comment", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.currentIndex = json.optInt("currentIndex");
                p.repeat = json.optBoolean("repeat");
                p.shuffle = json.optBoolean("shuffle");
                p.autoPlay = json.optBoolean("autoPlay");
                // Unlike the optional fields, tracks and timestamp are required. Without them,
                // getJSONArray or getLong throws JSONException, which is rethrown as IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("trackType", null));
                    item.duration = track.optLong("duration");
                    p.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                // Set only after every field has parsed, so a failed read keeps the earlier
                // playlist, if any.
                playlist = p;
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // The state is still RUNNING here only when an exception escaped before DONE. For
                // example, a file holding "[]" throws JSONException, the state becomes FAILED and
                // the wrapped IOException reaches the caller.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * The context is unused; this returns what read stored, or else the playlist given to the
         * constructor.
         */
        public Playlist buildPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes every field and track, with the time of writing, replacing the file.
         */
        public void write(Context context, String filename) throws IOException {
            // Set unconditionally, so write also restarts a loader that was cancelled or done.
            state = LoadState.RUNNING;
            try {
                // Taken before serialising, so the field holds this attempt's time even if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("date", playlist.date);
                json.put("author", playlist.author);
                json.put("comment", playlist.comment);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("currentIndex", playlist.currentIndex);
                json.put("repeat", playlist.repeat);
                json.put("shuffle", playlist.shuffle);
                json.put("autoPlay", playlist.autoPlay);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("trackType", item.trackType)
                            .put("duration", item.duration));
                }
                json.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // The JSON text is fully built before the file is opened; toString(2) indents
                    // it by two spaces.
                    out.write(json.toString(2).getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // An IOException from opening or writing the file, or a JSONException, leaves the
                // state FAILED.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and name from parallel arrays of files, titles,
     * descriptions and track types, with the metadata set in its fields.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * This state is separate from any loader's. It is volatile so that a cancel from another
         * thread is seen by the running loop.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds one track per file; stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before expand keeps the state CANCELLED, so the loop below adds
            // nothing.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // isRunning is checked before each track, so a cancel partway keeps the tracks added
            // so far. With three files and a cancel after the first, one track remains and the
            // state stays CANCELLED. titles, descriptions and trackTypes must be at least as long
            // as files.
            for (int i = 0; i < files.length && isRunning(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Only a run that was not cancelled ends DONE. Either way expand returns this, so the
            // call can chain into build.
            if (isRunning()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        public Playlist build() {
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
