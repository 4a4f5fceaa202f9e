/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the instance field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any ContextWrapper. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE then take as their
 * input, so a load or a call to setCurrentPlaylist has to come first. Cancel requests arrive
 * through onStartCommand on the main thread, which sets the volatile flag and marks the running
 * loader or expander so the worker reports a cancelled status.
 */
package com.elrizo.SonuNigamSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1581370254_661ca90c65_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent, each built as the package prefix plus a suffix, so
     * ACTION_LOAD ends in "action.LOAD".
     */
    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";


    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID are used in both directions.
     */
    public static final String EXTRA_FILENAME = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the string arrays read during ACTION_EXPAND; each defaults to 0 when the
     * extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Age limit for ACTION_LOAD; zero or a negative value turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.SonuNigamSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences key under which setStatus persists the status name.
     */
    protected static final String STATUS = "STATUS";

    /**
     * Mirrors the value last written by setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    // Current playlist, kept in memory between requests.
    private static Playlist currentPlaylist;
    /**
     * The loader and expander in use, volatile so onStartCommand and onDestroy on the main thread
     * see the worker's current objects and can mark them cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1581370254_661ca90c65_PlaylistManager() {
        super("Audioplayer_1581370254_661ca90c65_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which skips the staleness check in loadPlaylist, so any file that
     * reads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1581370254_661ca90c65_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored strings come only from saveStatus as
     * enum names, so valueOf can map them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.elrizo.SonuNigamSongs.Audioplayer_1581370254_661ca90c65.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null)
                && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws, with the
     * status recording the reason in the last three cases. Example: maxAge 86,400,000 and a file
     * timestamp 90,000,000 ms before now gives age > maxAge, so STALE and null; a timestamp in the
     * future makes age negative and also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistFile.LoadState.FAILED) {
                    long age = (now - loader.timestamp);
                    if ((maxAge > 0) && ((age < 0) || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Returns a constant, so the static field initializers above can call it before any instance
     * exists.
     */
    public static String getPackagePrefix() {
        return "com.elrizo.SonuNigamSongs.Audioplayer_1581370254_661ca90c65.PlaylistManager.";
    }

    /**
     * Lets other code supply the input for expand and save without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an error broadcast carrying the filename; only a successful write sets SAVED, broadcasts
     * and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means onDestroy sees the save's file object; it skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step; callers set the status before broadcastError,
     * since that method reads the field for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(
                "com.elrizo.SonuNigamSongs.Audioplayer_1581370254_661ca90c65.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is in the
                // preferences before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so the status must already be set; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reports whatever step was last recorded, even after this
     * service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, so they depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier request; the cancel intent is still passed to super
        // and queued, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still ready or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while a save is in progress and cancels it only in the READY or
        // RUNNING state.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.state == Playlist.PlaylistFile.LoadState.READY
                || loader.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.READY
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load an existing Playlist from a file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is missing;
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default: 24 hours
                // A null or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist because a cancel can arrive during the load;
                    // expander keeps its value from an earlier expand in this service instance, so
                    // its cancelled state also counts here.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS carries whatever status loadPlaylist last set.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The input is currentPlaylist; when none is set the request ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = currentPlaylist;
                Playlist outputPlaylist = null;
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expander entirely, leaving
                    // outputPlaylist null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else {
                        if (inputPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander takes the input's id and source plus its title,
                                // description, author and artwork; the four resource arrays are
                                // read on the worker thread and passed to expand, and build()
                                // yields the new playlist.
                                expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                        inputPlaylist.source);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.title = inputPlaylist.title;
                                    expander.description = inputPlaylist.description;
                                    expander.author = inputPlaylist.author;
                                    expander.artwork = inputPlaylist.artwork;
                                    outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any output that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (outputPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(outputPlaylist);
                            if (outputPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = outputPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving starts only after the expanded broadcast, so the status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(outputPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; when it is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel action is handled in onStartCommand.
            }
        }
    }
}
