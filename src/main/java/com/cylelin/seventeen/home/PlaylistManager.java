/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome by local broadcast. The current playlist lives in a static field shared
 * across instances: LOAD fills it from a file, EXPAND merges resource string arrays into it, and
 * SAVE writes it back. Progress is kept as a PlaylistStatus in a field and in shared preferences.
 * CANCEL is acted on in onStartCommand on the main thread, which marks the current file or
 * expander cancelled so the worker stops at its next check.
 */
package com.cylelin.seventeen.home;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks on a
 * Playlist in a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Request actions and broadcast actions both start with this prefix; broadcasts add
     * "broadcast.". Extras use EXTRA_PREFIX instead, so a prefix match on actions never matches an
     * extra key.
     */
    static private final String ACTION_PREFIX_TAG = "com.cylelin.seventeen.home.Audio481638.PlaylistManager.";
    static private final String BROADCAST_ACTION_PREFIX_TAG = ACTION_PREFIX_TAG + "broadcast.";
    /**
     * Receivers can use this to match any action or broadcast of this service by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX_TAG;
    }

    // Actions supported by the service
    private static final String ACTION_LOAD   = ACTION_PREFIX_TAG + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_TAG + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX_TAG + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_TAG + "action.CANCEL";

    // Broadcast actions sent by the service
    public static final String ACTION_PLAYLIST_LOADED     = BROADCAST_ACTION_PREFIX_TAG + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX_TAG + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED      = BROADCAST_ACTION_PREFIX_TAG + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED   = BROADCAST_ACTION_PREFIX_TAG + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX_TAG + "ERROR";

    // Extra parameters for intents
    private static final String EXTRA_PREFIX = "com.cylelin.seventeen.home.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Shared preferences holding the manager's status
    private static final String PREFS_NAME = "com.cylelin.seventeen.home.Audio481638.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The current playlist
    private static Playlist loadedPlaylist;

    // To access the returned Playlist:
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * onHandleIntent sets it after a successful load or expansion. The field is static, so it
     * outlives the service instance that set it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        PlaylistManager.loadedPlaylist = playlist;
    }

/**
 * Creates the service with the name of its worker thread.
 */
public PlaylistManager() {
    super("PlaylistManager");
}

    /**
     * A preference that was never written gives UNKNOWN. Any ContextWrapper opens the same private
     * preferences file through PREFS_NAME.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences appSharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appSharedPrefs != null  &&  appSharedPrefs.contains(PREF_STATUS)) {
            // The stored string is always a PlaylistStatus name, because setStatus writes
            // status.name().
            status = PlaylistStatus.valueOf(appSharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * EXPANDING also counts as loading, so callers treat an expansion in progress as a load in
     * progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                ||  status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * After an EXPAND with SAVE_AFTER_EXPANDING, this is briefly false, because the status is
     * EXPANDED before savePlaylist sets SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                ||  status == PlaylistStatus.EXPANDING;
    }
    /**
     * Written only through setStatus, which also persists it. Error and not-loaded broadcasts send
     * its name, so receivers can tell which step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcasters
    private LocalBroadcastManager broadcastManager;
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they are delivered only to receivers
        // inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

/**
 * Runs on the main thread, possibly while onHandleIntent is still working. It only sets states,
 * which the worker notices at its next check.
 */
@Override
public void onDestroy() {
    // A save in progress is left to finish. Only a pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING  &&  this.playlistFile != null
            &&  (this.playlistFile.state == Playlist.PlaylistFile.State.PENDING
            ||   this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    // An expansion is cancelled whatever the status is, unlike the file above.
    if (this.playlistExpander != null
            &&  (this.playlistExpander.state == Playlist.Expander.State.PENDING
            ||  this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
        this.playlistExpander.cancel();
    }

    super.onDestroy();
}

    // Intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        // Passing PlaylistManager.class makes an explicit intent for this service. The caller
        // still has to start it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the freshness check in loadPlaylist.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

/**
 * Runs on the main thread for every start, before the intent is queued for the worker. That is why
 * CANCEL can reach a load or expansion that is already running.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            // cancelled is never reset in this code, so for the rest of this instance's life every
            // later LOAD reports CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf() without a start id asks to stop the service regardless of any other
            // pending starts.
            stopSelf();
        }
    }

    // CANCEL is still passed on and queued, and onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
}
/**
 * These three fields are written on the worker thread and read on the main thread in
 * onStartCommand and onDestroy, hence volatile.
 */
private volatile boolean cancelled;
/**
 * Replaced by each load or save, so CANCEL and onDestroy reach only the latest one.
 */
private volatile Playlist.PlaylistFile playlistFile;
/**
 * Replaced by each EXPAND that has resources, so a cancel reaches only the latest expander.
 */
private volatile Playlist.Expander playlistExpander;

    /**
     * The status is also stored in shared preferences so the static helpers can read it without a
     * service instance. commit() writes synchronously, so the new value is stored before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first. broadcastError and the not-loaded broadcast read the status
        // name from it.
        this.status = status;
        SharedPreferences appSharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appSharedPrefs != null) {
            SharedPreferences.Editor editor = appSharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must be called before this. FILENAME and
     * PLAYLIST_ID are added only when non-null; otherwise the key is absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent alertIntent = new Intent();
        alertIntent.setAction(ACTION_ERROR);
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            alertIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(alertIntent);
    }

    /**
     * Attempts to load a playlist from file.
     * @param filename context filename.
     * @param max_age_millisec maximum age in milliseconds of file considered as 'fresh'.
     * @return the playlist loaded, if any.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisec) {
        Playlist playlist = null;

        // Stored in the field before reading begins, so a CANCEL during the read reaches this
        // load.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading, so the time spent reading does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            // load rethrows FileNotFoundException for a missing file and other IOExceptions for a
            // bad read. Both skip the freshness check below.
            playlistFile.load(this, filename);
            // A cancelled or failed file returns null here and sets no status of its own.
            if (   playlistFile.isCancelled()
                    ||  playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                // Stop, because either cancelled or a problem.
            } else {
                long elapsed = now - playlistFile.lastModified;
                // A max age of zero or less accepts a file of any age. A modification time
                // later than now, giving a negative elapsed, counts as stale. With the one-day
                // default of 86400000 ms, a file modified two hours ago has elapsed 7200000
                // and is fresh.
                if (max_age_millisec <= 0  ||  (elapsed >= 0 && elapsed <= max_age_millisec)) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent decides which
                    // broadcast to send.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Returns null, so the caller broadcasts NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass. The caller broadcasts NOT_LOADED with
            // status NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Attempts to save a playlist to file.
     * @param playlist to save.
     * @param filename to save as.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        // A null or empty filename or a null playlist is reported as ERROR_SAVING without touching
        // storage.
        if (playlist == null  ||  filename == null
                ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;  // Stop, because there is nothing to save or nowhere to save it.
        }

        // SAVING is set before the file is opened, so isSavingOrExpanding and onDestroy see it for
        // the whole write.
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field, but onDestroy does not cancel it while the status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        try {
            // Set to RUNNING directly, since no load moves this file out of PENDING.
            playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
            // Stays null if openFileOutput throws, so the finally block skips flush and close in
            // that case.
            DataOutputStream dos = null;
            try {
                // MODE_PRIVATE replaces any existing content of the file among the app's private
                // files.
                dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistFile.writeTo(dos);
                playlistFile.state = Playlist.PlaylistFile.State.DONE;
            } catch (IOException e) {
                // Marks the file failed, then rethrows so the outer catch reports
                // ERROR_SAVING. The finally block still flushes and closes the stream. An
                // IOException from flush or close is reported the same way.
                playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                throw e;
            } finally {
                if (dos != null) {
                    try {
                        // flush has its own try, so close still runs when flush throws.
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // Reached only when opening, writing, flushing and closing all succeeded.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
            // Returning here skips the error reporting below, which runs only after an
            // IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException from opening, writing, flushing or closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }// savePlaylist()

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true from here
                // until a result status is set.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (   filename == null  ||  "".equals(filename)) {
                    // Stop, because there is no file to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load from file
                Playlist playlistLoaded = loadPlaylist(filename, max_age_millisecs);

                // Loaded or not-loaded is broadcast only when nothing was cancelled. Otherwise the
                // load is reported as CANCELLED_LOADING through an error broadcast.
                if (!cancelled  &&  (playlistFile == null || !playlistFile.isCancelled())  &&
                    (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // Only a non-null result replaces the static playlist. STALE, NOT_FOUND and
                    // ERROR_LOADING leave the previous one in place.
                    if (playlistLoaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded Playlist
                        setLoadedPlaylist(playlistLoaded);

                        // Broadcast Playlist loaded from file
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // status here is STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist left
                        // it. It is sent as STATUS so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Broadcast Playlist not loaded from file
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached if CANCEL came at any point during this request, even after the file
                    // had finished loading.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoading and isSavingOrExpanding true until a result
                // status is set.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last LOAD or EXPAND stored.
                Playlist playlist = getLoadedPlaylist();
                String filename = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistID = playlist.playlistId;
                    // Resource ids default to 0 when the extra is missing.
                    int files_resource_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_resource_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_resource_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes_resource_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even when the flag is set. A null filename
                    // with the flag set reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before any work. A cancel that comes later is caught through
                    // the expander's own state.
                    if (cancelled) {
                        // Stop, because the service was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so CANCEL and
                            // onDestroy can reach it during expand.
                            playlistExpander = new Playlist.Expander(playlist.playlistId, playlist.sourceName);
                            // A resource id with no string array, including the default 0, makes
                            // getStringArray throw Resources.NotFoundException.
                            String[] files = resources.getStringArray(files_resource_id);
                            String[] titles = resources.getStringArray(titles_resource_id);
                            String[] descriptions = resources.getStringArray(descriptions_resource_id);
                            String[] trackTypes = resources.getStringArray(trackTypes_resource_id);
                            // The expander starts from the loaded playlist's mode, titles,
                            // files and track types, then merges in the resource arrays.
                            playlistExpander.mode = playlist.expanderMode;
                            // The lists are assigned, not copied. expand builds new lists in both
                            // modes, so the loaded playlist's lists are not changed.
                            playlistExpander.titles = playlist.titleList;
                            playlistExpander.files = playlist.fileList;
                            playlistExpander.trackTypes = playlist.trackTypeList;
                            // Example: loaded files {a, b} with resource files {b, c} give {a, b,
                            // c} in MERGE and {b, c} in REPLACE. Descriptions come only from the
                            // resource array.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }// else if (cancelled)

                    // A cancel that arrives during expand() is checked here, before the result is
                    // used, so a cancelled expansion never replaces the loaded playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Stop, because the expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast Playlist loaded from resources
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded Playlist
                        setLoadedPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(
                                EXTRA_PLAYLIST_ID
                                , expandedPlaylist.playlistId
                        );
                        // The broadcast carries only the id. Receivers read the playlist itself
                        // through getLoadedPlaylist, which was set just above.
                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVING and SAVED.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so after a
                            // saved expansion the final status is SAVED rather than EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources() returned null, so no expansion ran.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }// if (expandedPlaylist != null)
                } else {
                    // No playlist is stored in the static field, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }// if (playlist != null)
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no loaded
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static loaded playlist. The request supplies only the
                // file name.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
}
