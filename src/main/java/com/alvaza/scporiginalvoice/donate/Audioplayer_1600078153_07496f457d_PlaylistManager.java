/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. A CANCEL intent is caught in onStartCommand and flips volatile flags that
 * the worker checks after each step. The playlist held in the static currentPlaylist is shared by
 * all three actions. LOAD and EXPAND replace it when they succeed, and EXPAND and SAVE read it, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist call. Each step records its
 * status in memory and in SharedPreferences, and outcomes go out as local broadcasts carrying the
 * file name, playlist id or status name.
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
 * Intents are handled one at a time in arrival order, so a LOAD queued before an EXPAND sets the
 * playlist that the EXPAND then works on.
 */
public class Audioplayer_1600078153_07496f457d_PlaylistManager extends IntentService {
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.";
    /**
     * Static so that it outlives each service instance; the IntentService stops itself once its
     * queue is empty, and the next intent may run on a new instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * by onStartCommand and onDestroy, which is how a cancel reaches work already in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileStore;

    public Audioplayer_1600078153_07496f457d_PlaylistManager() {
        super("Audioplayer_1600078153_07496f457d_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audioplayer_1600078153_07496f457d_PlaylistManager.class);
        intent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the built playlist only when the read finished without cancel or failure and the
     * file is fresh enough; every other path returns null. A read that is cancelled or fails
     * without throwing sets no status here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that a CANCEL arriving mid-read can mark this
        // loader cancelled.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before the read, so the read's own duration doesn't add to the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                fileStore.read(this, fileName);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = currentTimeMillis - fileStore.timestamp;
                    // With maxAgeMillis of one day (86,400,000) and a file written two days ago,
                    // age is 172,800,000 and the result is STALE. A timestamp in the future gives
                    // a negative age, which is also STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = fileStore.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports through broadcasts rather than a return value. A null or empty name or playlist
     * gives ERROR_SAVING, a successful write gives SAVED plus PLAYLIST_SAVED, and an IOException
     * gives ERROR_SAVING plus ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING keeps onDestroy from marking this loader cancelled while the write runs.
        setStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistLoader(playlist);
        if (fileStore != null) {
            try {
                fileStore.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.action.LOAD".equals(action))) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to one day;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    //if cancelled, broadcast error
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    //if not loaded broadcast the current status
                    } else if (playlist == null) {
                        // Here the status holds the reason for the miss: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING if the loader failed or stopped without
                        // throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.STATUS", status.name());
                        //pass on the filename that was being loaded
                        broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    //if loaded broadcast the playlist id
                    } else {
                        //the loaded playlist becomes the current one
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            //Handle case: EXPAND
            } else if (("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.action.EXPAND".equals(action))) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the whole expansion uses one playlist, even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    String playlistId = playlistToExpand.id;

                    // Each missing id extra defaults to 0, which is not a valid resource, and
                    // getStringArray then throws Resources.NotFoundException, which this method
                    // does not catch.
                    int filesResId = intent.getIntExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off here. A null name passes this test when
                    // the flag is set, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    //if cancelled, broadcast error
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    //otherwise expand the current playlist from the resource arrays
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Kept in the field so onStartCommand or onDestroy can cancel it. The
                            // metadata copied below carries the old playlist's description,
                            // author, category and artwork over to the expanded one.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.artwork = playlistToExpand.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    //if expander has been cancelled broadcast error
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        //notify music service of expanded playlist
                        AudioService.onPlaylistExpanded(playlist);
                        //the expanded playlist becomes the current one
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with LOAD, the current playlist is replaced before receivers are
                        // told.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        // Saving comes after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    //if null result broadcast error
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            //Handle case: SAVE
            } else if (("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.action.SAVE".equals(action))) {
                // Saves whatever playlist is current; if none exists, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME"));
            //Handle case: CANCEL (the work is done in onStartCommand)
            } else if (("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.action.CANCEL".equals(action))) {
            }
        }
    }

    /**
     * Sets the status and also saves the status to a shared preference
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // Keeps the field used in broadcasts and the persisted copy read by readStatus in step.
        this.status = playlistStatus;
        saveStatus(STATUS_KEY, playlistStatus);
    }

    /**
     * Saves the status to a shared preference
     *
     * @param key            status key
     * @param playlistStatus playlist status
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
            if (sharedPrefsEdit != null) {
                sharedPrefsEdit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                sharedPrefsEdit.commit();
            }
        }
    }

    /**
     * The STATUS extra always carries the current status name. The file name and playlist id are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alvaza.scporiginalvoice.donate.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a LOAD or EXPAND
     * already running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the current onHandleIntent returns; it does not
                // interrupt that work, which stops through the flags set above.
                stopSelf();
            }
        }
        // The call to super is what queues the intent, so CANCEL also reaches onHandleIntent,
        // where it does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-progress write is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so callers can query progress without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status from a shared preference. If this is called from outside this class it will
     * tell us if there's a playlist operation in progress.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.alvaza.scporiginalvoice.donate.Audioplayer_1600078153_07496f457d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            String statusString = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }
}
