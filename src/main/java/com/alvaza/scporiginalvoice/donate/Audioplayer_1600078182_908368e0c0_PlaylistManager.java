/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time. ACTION_LOAD reads a
 * file through a PlaylistLoader and rejects it if it is older than the max age. ACTION_EXPAND
 * rebuilds the current playlist from four string-array resources, and ACTION_SAVE writes it to a
 * file. The static currentPlaylist links these jobs, so a load or a setCurrentPlaylist call must
 * come before an expand or a save. Every step goes through setStatus, which also stores the status
 * in shared preferences for the static is* helpers, and every result goes out as a local
 * broadcast. ACTION_CANCEL is caught on the main thread in onStartCommand, which marks the running
 * loader and expander cancelled.
 */
package com.alvaza.scporiginalvoice.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves, loads and expands playlists in a background service.
 *
 * @see android.app.IntentService
 */
public class Audioplayer_1600078182_908368e0c0_PlaylistManager extends IntentService  {

    /**
     * The action for broadcasting when a new playlist is loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * The action for broadcasting when a new playlist WASN'T loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action for broadcasting when a new playlist is expanded to more
     * tracks.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The action for broadcasting that a new playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * The action for broadcasting that an error has been encountered.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Filename of the root playlist; usually used with the ACTION_LOAD action
     * intent.
     */
    public static final String EXTRA_FILENAME = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of a playlist when loading, in milliseconds. A value of 0
     * indicates no maximum age; the playlist of any age will be loaded. Other
     * values indicate a max age in msecs for a playlist to be loaded; any other
     * playlist is considered to be 'stale' and will NOT be loaded.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The ID of the playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current status of the playlist, in the case of an error in saving,
     * expanding or loading.
     */
    public static final String EXTRA_STATUS = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.STATUS";

    /**
     * An extra for inserting the resource ID of an array of filenames (of the
     * string type) to a PlaylistManager ACTION_EXPAND intent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An extra for inserting the resource ID of an array of track types (of the
     * string type) to a PlaylistManager ACTION_EXPAND intent.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An extra for inserting the resource ID of an array of titles (of the
     * string type) to a PlaylistManager ACTION_EXPAND intent.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An extra for inserting the resource ID of an array of descriptions (of
     * the string type) to a PlaylistManager ACTION_EXPAND intent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra for inserting the path of a filename for saving a playlist to in
     * a PlaylistManager ACTION_EXPAND or ACTION_SAVE intent.
     */
    public static final String EXTRA_SAVE_FILENAME = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.FILENAME";

    /**
     * An extra for identifying whether to save a playlist after expanding it in
     * a PlaylistManager ACTION_EXPAND intent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.scporiginalvoice.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An action for loading a Playlist.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";


    /**
     * An action for expanding a Playlist. The currently loaded Playlist is
     * used as the base, so the caller must ensure that a Playlist was first
     * loaded via the ACTION_LOAD.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * An action for saving a Playlist. The currently loaded Playlist is the
     * only one that can be saved.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * An action to cancel the background operation of this service.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * The current playlist, used for saving and expanding.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set by setStatus. It is volatile because onDestroy reads
     * it on the main thread while onHandleIntent writes it on the worker thread. broadcastError
     * and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent, so
     * every broadcast path can use it. The broadcasts stay inside the app process, so receivers
     * must register through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save, so it always refers to the most recent one.
     * onStartCommand and onDestroy set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced by each expand. A cancel() on it from the main thread is checked in onHandleIntent
     * after expand() and build() return.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand. onHandleIntent checks it after a load and
     * before an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Instantiates a new playlist manager.
     */
    public Audioplayer_1600078182_908368e0c0_PlaylistManager() {
        // The worker thread name passed to IntentService; the constructor leaves status UNKNOWN
        // until the first intent is handled.
        super("Audioplayer_1600078182_908368e0c0_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A utility method for creating a loading intent.
     *
     * @param context  the context
     * @param fileName The filename to load
     * @return The intent with the preset action and filename
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // The max age of 0 means a playlist of any age is loaded. Without this extra,
        // onHandleIntent falls back to one day.
        Intent load = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1600078182_908368e0c0_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Loads a playlist from a file, unless it is older than the given maximum
     * age.
     *
     * @param filename        The file to load
     * @param maxAgeMillisecs The maximum age in milliseconds, or 0 for any age
     * @return The loaded playlist, or null if it was not loaded
     */
    final private Playlist loadPlaylist(final String filename,
                                        final long maxAgeMillisecs) {

        // Stays null on every path except a successful build, so the caller treats null as not
        // loaded and reads status for the reason.
        Playlist ret = null;

        // loadPlaylist runs on the worker thread. The loader is kept in a volatile field so
        // onStartCommand and onDestroy on the main thread can mark it CANCELLED while read() is
        // running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return ret;
        try {
            // The time is taken before read(), so the age is measured from when the load started.
            long now = System.currentTimeMillis();
            // read() may throw FileNotFoundException or IOException; the catch blocks below turn
            // these into NOT_FOUND or ERROR_LOADING.
            playlistLoader.read(this, filename);
            // A cancelled or failed read returns null without setting a status. onHandleIntent
            // then sees the status still as LOADING.
            if (playlistLoader.isCancelled()) {
                return ret;
            }
            if (playlistLoader.hasFailed()) {
                return ret;
            }

            // Example: now = 100000 and timestamp = 40000 give age = 60000, which loads with any
            // max age of 60000 or more. A negative age (a timestamp in the future) also counts as
            // stale whenever a max age is set.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillisecs > 0
                    && (age < 0 || age > maxAgeMillisecs)) {
                // The playlist's date was too old to load it.
                setStatus(PlaylistStatus.STALE);
                return ret;
            }

            // The playlist is built only after the age check passes, so a stale file never reaches
            // AudioService or currentPlaylist.
            ret = playlistLoader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before the LOADED broadcast goes out; currentPlaylist is
            // only set later, in broadcastLoaded.
            AudioService.onPlaylistLoaded(ret);

        } catch (FileNotFoundException fnfex) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay before
            // the IOException one, or a missing file would be reported as ERROR_LOADING instead of
            // NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Gets the last playlist status.
     *
     * @param parent The parent context wrapper
     * @return The current status of the playlist
     */
    static PlaylistStatus readStatus(final ContextWrapper parent) {
        // UNKNOWN is returned when the key has never been written, for example before the service
        // has handled its first intent.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The preferences file is the prefix without its trailing dot. putStatus must use the same
        // name.
        SharedPreferences shared = parent.getSharedPreferences(getPrefix()
                .substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (shared != null) {
            if (shared.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus name. Only putStatus should write the "STATUS" key, and it writes
                // enum names only.
                ret = PlaylistStatus.valueOf(shared.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }



    /**
     * Static, so the static action and broadcast names can be built from it during class
     * initialisation. The EXTRA_* keys are literal strings with a different prefix and do not use
     * it. readStatus and putStatus drop its trailing dot to get the preferences file name.
     */
    public static String getPrefix() {
        return "com.sampledev.scporiginalvoice.donate.Audioplayer_1600078182_908368e0c0.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE work on without going
     * through ACTION_LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives this service instance and is shared with
        // the static helpers.
        currentPlaylist = playlist;
    }

    /**
     * Writes toSave through a new loader wrapping it. It ends either with SAVED and a saved
     * broadcast or with ERROR_SAVING and an error broadcast, and an IOException from write() is
     * caught, not rethrown.
     */
    private void savePlaylist(Playlist toSave, final String saveFilename) {
        // A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
        // broadcast.
        if (toSave != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy skips cancelling this loader while status is SAVING, but a CANCEL intent
            // in onStartCommand still marks it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(toSave);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFilename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both on invalid arguments and when write() throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * status is assigned only here and in the constructor, so the field and the stored preference
     * value change together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is persisted, so readStatus, isLoading and the other helpers see it
        // from outside the service.
        putStatus("STATUS", status);
    }

    /**
     * EXTRA_FILENAME carries the save path, under the same key the LOAD intent uses for its file.
     */
    private void broadcastSaved(final String saveFilename) {
        // Report to broadcaster
        final Intent ret = new Intent();
        ret.setAction(BROADCAST_PLAYLIST_SAVED);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        ret.putExtra(EXTRA_FILENAME, saveFilename);
        broadcastManager.sendBroadcast(ret);
    }

    /**
     * Put the status.
     *
     * @param key                  The key
     * @param statusEnum           The status enum
     */
    private void putStatus(final String key, final PlaylistStatus statusEnum) {
        // This must be the same file name that readStatus builds, or readStatus would always
        // return UNKNOWN.
        SharedPreferences shared = getSharedPreferences(getPrefix()
                .substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                // The enum name is stored so that readStatus can turn it back into a value with
                // valueOf.
                editor.putString(key, statusEnum.name());
                // commit() writes synchronously, so the stored status is up to date before the
                // next broadcast is sent.
                editor.commit();
            }
        }
    }


    /**
     * Broadcast error.
     *
     * @param filename the filename
     * @param playlist the playlist
     */
    private void broadcastError(final String filename, final String playlist) {
        // Report to broadcaster
        final Intent ret = new Intent();
        ret.setAction(BROADCAST_ERROR);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        // status must already be set by the caller, because the receiver reads it from this extra.
        ret.putExtra(EXTRA_STATUS, status.name());
        // Both extras are optional, and a null argument leaves that extra out of the intent.
        if (filename != null) {
            ret.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            ret.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }
        broadcastManager.sendBroadcast(ret);
    }

    /**
     * Null until a LOAD succeeds, an EXPAND builds a playlist, or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to check if we are currently expanding a playlist.
     *
     * @param parent The parent context wrapper
     * @return Whether or not we are currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper parent) {
        PlaylistStatus s = readStatus(parent);
        // These checks read the persisted status, not the in-memory field, so they work without a
        // bound service.
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to find out if a playlist is or will be loading even.
     *
     * @param parent The parent context wrapper
     * @return Whether or not we are currently loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper parent) {
        PlaylistStatus s = readStatus(parent);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand reads
        // resources and may end with a save.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }


    /**
     * Convenience method to find out if a playlist is or will be saving even.
     *
     * @param parent The parent context wrapper
     * @return Whether or not we are currently saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper parent) {
        PlaylistStatus s = readStatus(parent);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy() {
        // If it's not saving, cancel the loading, which may take a while.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents are handled one at a time on the worker thread, in the order they were
            // started.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are read, so isLoading reports true for the
                // whole time the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist root = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a successful load: a playlist that was loaded but
                    // then cancelled is still reported as CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (root != null) {
                        broadcastLoaded(filename, root);
                    } else {
                        final Intent ret = new Intent();
                        ret.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        ret.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                        // or still LOADING when the loader was cancelled or failed without an
                        // exception.
                        ret.putExtra(EXTRA_STATUS, status.name());
                        ret.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(ret);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a later change to currentPlaylist does not
                // affect this run.
                final Playlist base = currentPlaylist;
                if (base == null) {
                    // Nothing has been loaded that could be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept before expanding, so that error broadcasts still name the
                // playlist the expansion started from.
                String initialPlaylistId = base.id;
                Playlist toSaveToDisk = null;
                // A missing extra gives 0, and Resources.getStringArray(0) throws
                // NotFoundException, so all four array IDs are required.
                int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                // EXTRA_SAVE_FILENAME has the same key string as EXTRA_FILENAME, so this reads the
                // filename extra.
                String toSaveFilename = intent
                        .getStringExtra(EXTRA_SAVE_FILENAME);
                // "".equals(null) is false, so a missing filename still allows saving;
                // savePlaylist then reports ERROR_SAVING for it.
                boolean saveAfterExpanding = !"".equals(toSaveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                // cancelled is never reset, so every later intent in this service instance is
                // treated as cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                } else if (base != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the base playlist's id and name. The lines
                        // below copy the rest of its metadata so the expanded playlist keeps it.
                        playlistExpander = new Playlist.PlaylistExpander(base.id,
                                base.name);

                        if (playlistExpander != null) {
                            String files[] = res.getStringArray(arrayResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descResId);
                            String trackTypes[] = res.getStringArray(trackResId);
                            playlistExpander.description = base.description;
                            playlistExpander.date = base.date;
                            playlistExpander.author = base.author;
                            playlistExpander.comment = base.comment;
                            // If build() returns null, the code falls through to ERROR_EXPANDING
                            // and an error broadcast below.
                            toSaveToDisk = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand() is reported even if build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                    return;
                }

                if (toSaveToDisk != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before the EXPANDED broadcast goes out, the same
                    // order used after a load.
                    AudioService.onPlaylistExpanded(toSaveToDisk);
                    // broadcastExpanded also replaces currentPlaylist, so the save below and later
                    // ACTION_SAVE intents use the expanded playlist.
                    broadcastExpanded(toSaveToDisk);
                    if (saveAfterExpanding) {
                        // This runs on the same worker thread right after the broadcast, so status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(toSaveToDisk, toSaveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input. Setting it here first also covers
                // a null playlist or filename, which then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Only the shared currentPlaylist can be saved; with nothing loaded or set, it is
                // null.
                Playlist toSave = currentPlaylist;
                String saveFilename = intent
                        .getStringExtra(EXTRA_SAVE_FILENAME);
                savePlaylist(toSave, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a job already
        // running in onHandleIntent. The CANCEL intent itself still reaches onHandleIntent and
        // does nothing there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf() is called without a start id, so the stop request does not wait for other
            // queued intents. onDestroy then repeats the cancel checks.
            stopSelf();
        }
        // super queues the intent for the worker thread. Every intent goes through it, CANCEL
        // included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast expanded.
     *
     * @param expandedPlaylist the expanded playlist
     */
    private void broadcastExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent ret = new Intent();
            ret.setAction(BROADCAST_PLAYLIST_EXPANDED);
            ret.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
            // the expanded playlist.
            currentPlaylist = expandedPlaylist;
            // Receivers get only the id; the playlist itself is read through getCurrentPlaylist.
            ret.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(ret);
        }
    }

    /**
     * Broadcast loaded.
     *
     * @param filename the filename
     * @param root     the root
     */
    private void broadcastLoaded(final String filename, final Playlist root) {
        if (root != null) {
            Intent ret = new Intent();
            ret.setAction(BROADCAST_PLAYLIST_LOADED);
            ret.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
            // the loaded playlist.
            currentPlaylist = root;
            // The filename lets a receiver match this broadcast to the LOAD intent it sent.
            ret.putExtra(EXTRA_FILENAME, filename);
            ret.putExtra(EXTRA_PLAYLIST_ID, root.id);
            broadcastManager.sendBroadcast(ret);
        }
    }
}
