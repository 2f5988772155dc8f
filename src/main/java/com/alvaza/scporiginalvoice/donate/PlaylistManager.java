/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, running each request on the IntentService worker thread one at a time. Every step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can query progress through the static helpers even when no request is running.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The loaded or expanded playlist is kept in a static field, which later expand and save requests
 * read. A cancel intent is acted on in onStartCommand on the main thread: it sets a flag and
 * cancels any active loader or expander, which the worker checks after the load or expand step.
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
 * The loader, expander, status and cancelled fields are volatile because onStartCommand and
 * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
 */
public class PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.exampledev.scporiginalvoice.donate.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.broadcast.ERROR";
    /**
     * The status is stored in this preferences file under STATUS_KEY, so readStatus can work from
     * any ContextWrapper without a service instance.
     */
    private static final String PREFS_NAME = "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it is shared by every service instance; load, expand and setCurrentPlaylist
     * replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * broadcastError and the not-loaded broadcast read this field for EXTRA_STATUS, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by the
     * same instance counts as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Audioplayer_1600078097_803bc4aa7d_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off; an intent that omits the extra gets one day
     * instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader reports cancelled or failed without throwing, it returns null
     * and leaves the status as it was. For example, with now 10,000, a file timestamp of 4,000 and
     * a max age of 5,000, the age is 6,000, so the result is STALE. A timestamp later than now
     * gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus failureStatus;
            try {
                // Taken before the read, so the age is measured from the moment the load started.
                long now = System.currentTimeMillis();
                loader.read(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less disables the staleness check.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string here, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.exampledev.scporiginalvoice.donate.Audioplayer_1600078097_803bc4aa7d.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, as an IOException from the write does. Success sets SAVED and then sends
     * the saved broadcast.
     */
    private void savePlaylist(Playlist p, String playlistFilename) {
        if (p != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        persistStatus(STATUS_KEY, playlistStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is readable as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, so a status written before the service stopped, such
     * as LOADING, is still reported until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and the helpers uses it, and
        // onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while SAVING, so a write in progress is not marked cancelled;
        // a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the max age is one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and ends in ERROR_LOADING.
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                // A cancel seen through the flag, the loader or the expander overrides whatever
                // status loadPlaylist set, giving CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers can fetch it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // Reached when loadPlaylist returned null; EXTRA_STATUS tells why, for example
                    // STALE or NOT_FOUND.
                    Intent notLoadedIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(playlistFilename, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the stored playlist; with none stored, the result is
            // ERROR_EXPANDING with neither filename nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistIdentifier = playlist.id;
                // A missing extra leaves 0 here, and each ID is passed to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the playback position and the repeat, shuffle and auto-play
                            // settings, so the expanded playlist keeps them.
                            expander.currentIndex = playlist.currentIndex;
                            expander.repeat = playlist.repeat;
                            expander.shuffle = playlist.shuffle;
                            expander.autoPlay = playlist.autoPlay;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // A cancel that reaches the expander during expand wins over any result it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Order: EXPANDED, AudioService notified, playlist stored, broadcast, then the
                    // optional save, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; with no stored playlist or no filename, it ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel takes effect while a load or expand is still
        // running on the worker thread. The cancel intent is still passed to super and queued, but
        // onHandleIntent matches no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
