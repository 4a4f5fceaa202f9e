/*
 * Runs the playlist manager service through TestSupport.run for each action: load, expand, save
 * and cancel. The tests check the broadcasts it sends, the current playlist it sets (shared by
 * reference with AudioService.playlist), the files it writes in app storage, and the status it
 * keeps in its SharedPreferences. Statics are reset before every test, so each one starts with no
 * current playlist. The cancel test instead keeps the worker looper busy so that three commands
 * queue up before any of them runs.
 */
package com.elrizo.SonuNigamSongs;

import static com.elrizo.SonuNigamSongs.Audioplayer_1581370254_661ca90c65_PlaylistManager.*;
import static com.elrizo.SonuNigamSongs.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Jobs 9 to 13: loading, expanding, saving and cancelling playlists, and reading the status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The service class, used to build the service and to address the request intents.
     */
    private static final Class<Audioplayer_1581370254_661ca90c65_PlaylistManager> MANAGER =
            Audioplayer_1581370254_661ca90c65_PlaylistManager.class;

    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Created after reset, so it registers with the fresh LocalBroadcastManager.
        recorder = new TestSupport.Recorder(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    /**
     * A playlist with an id and a title but no tracks.
     */
    private static Playlist base() {
        Playlist playlist = new Playlist();
        playlist.id = "songs";
        playlist.title = "Songs";
        return playlist;
    }

    /**
     * An explicit intent to the manager carrying the file name; callers also pass null when no
     * file is involved.
     */
    private static Intent request(String action, String fileName) {
        return new Intent(action, null, app(), MANAGER).putExtra(EXTRA_FILENAME, fileName);
    }

    /**
     * The four array resources are read in parallel: files, titles, descriptions and track types.
     */
    private static Intent expand(String fileName) {
        return request(ACTION_EXPAND, fileName)
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    private String last(String action, String extra) {
        return recorder.last(action).getStringExtra(extra);
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromTheAppsArraysAndSavesIt() {
        Playlist base = base();
        // Expanding fills this existing playlist, which is why its id and title survive into the
        // checks below.
        setCurrentPlaylist(base);

        // EXTRA_SAVE_AFTER_EXPANDING makes the same command also save the result under "list".
        TestSupport.run(MANAGER, expand("list").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("songs", last(BROADCAST_PLAYLIST_EXPANDED, EXTRA_PLAYLIST_ID));
        String[] titles = app().getResources().getStringArray(R.array.track_titles);
        // The expansion yields one track per entry of the titles array.
        assertEquals(titles.length, getCurrentPlaylist().tracks.size());
        assertEquals(titles[1], getCurrentPlaylist().tracks.get(1).title);
        assertEquals("Songs", getCurrentPlaylist().title);
        // The same object is shared, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals("list", last(BROADCAST_PLAYLIST_SAVED, EXTRA_FILENAME));
        // getFileStreamPath points into the app's private files directory, where the save wrote
        // the file.
        assertTrue(app().getFileStreamPath("list").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsOneAndAName() {
        // With no current playlist, saving fails with ERROR_SAVING.
        TestSupport.run(MANAGER, request(ACTION_SAVE, "list"));
        assertEquals("ERROR_SAVING", last(BROADCAST_ERROR, EXTRA_STATUS));

        setCurrentPlaylist(base());
        // An empty file name also fails, which makes two errors and still no SAVED broadcast.
        TestSupport.run(MANAGER, request(ACTION_SAVE, ""));
        assertEquals(2, recorder.of(BROADCAST_ERROR).size());
        assertNull(recorder.last(BROADCAST_PLAYLIST_SAVED));

        TestSupport.run(MANAGER, request(ACTION_SAVE, "list"));
        assertEquals("list", last(BROADCAST_PLAYLIST_SAVED, EXTRA_FILENAME));
        // The stored status reads back as SAVED.
        assertEquals(PlaylistStatus.SAVED, getStatus(app()));
    }

    @Test
    public void loadMakesASavedPlaylistCurrent() throws Exception {
        // Builds a one-track playlist with id "songs" from four one-element arrays, then saves it
        // as "list".
        Playlist saved = new Playlist.PlaylistExpander("songs", "app").expand(new String[] {"a.mp3"},
                new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
        saved.title = "Songs";
        new Playlist.PlaylistFile(saved).save(app(), "list");

        TestSupport.run(MANAGER, createLoadIntent(app(), "list"));

        assertEquals("songs", last(BROADCAST_PLAYLIST_LOADED, EXTRA_PLAYLIST_ID));
        assertEquals("Songs", getCurrentPlaylist().title);
        assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
        assertEquals("first", getCurrentPlaylist().tracks.get(0).description);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, getStatus(app()));
    }

    @Test
    public void aMissingStaleUnnamedOrForeignFileIsNotLoaded() throws Exception {
        // A file name that does not exist gives NOT_FOUND.
        TestSupport.run(MANAGER, createLoadIntent(app(), "none"));
        assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED, EXTRA_STATUS));

        new Playlist.PlaylistFile(base()).save(app(), "old");
        // Sleeping 20 ms ensures the file is older than the 10 ms maximum age passed next.
        Thread.sleep(20);
        TestSupport.run(MANAGER, createLoadIntent(app(), "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED, EXTRA_STATUS));

        // The file exists but does not hold a playlist; the not-loaded broadcast then reports
        // LOADING as its status.
        try (FileOutputStream out = app().openFileOutput("text", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        TestSupport.run(MANAGER, createLoadIntent(app(), "text"));
        assertEquals("LOADING", last(BROADCAST_PLAYLIST_NOT_LOADED, EXTRA_STATUS));

        // An empty name is reported on the error broadcast instead, and the current playlist stays
        // null.
        TestSupport.run(MANAGER, createLoadIntent(app(), ""));
        assertEquals("ERROR_LOADING", last(BROADCAST_ERROR, EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelReachesTheLoadAndExpansionWaitingOnTheWorker() throws Exception {
        new Playlist.PlaylistFile(base()).save(app(), "list");
        setCurrentPlaylist(base());
        ServiceController<Audioplayer_1581370254_661ca90c65_PlaylistManager> controller =
                Robolectric.buildService(MANAGER).create();
        // The IntentService's worker looper, read by reflection.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the worker so that the load, the expand and the cancel all queue behind this
        // runnable.
        new Handler(worker).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        controller.withIntent(createLoadIntent(app(), "list")).startCommand(0, 1);
        controller.withIntent(expand("list")).startCommand(0, 2);
        controller.withIntent(request(ACTION_CANCEL, null)).startCommand(0, 3);
        // Releases the worker, drains its queue, then delivers the broadcasts posted to the main
        // thread.
        busy.countDown();
        shadowOf(worker).idle();
        TestSupport.idleMain();

        List<String> statuses = new ArrayList<>();
        for (Intent error : recorder.of(BROADCAST_ERROR)) {
            statuses.add(error.getStringExtra(EXTRA_STATUS));
        }
        // Only the first two errors are compared: the load and then the expansion, both reported
        // as cancelled in that order.
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses.subList(0, 2));
        assertNull(recorder.last(BROADCAST_PLAYLIST_LOADED));
        assertNull(recorder.last(BROADCAST_PLAYLIST_EXPANDED));
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnErrorThatTheStatusTells() {
        // No current playlist was set, and the file name is null.
        TestSupport.run(MANAGER, expand(null));
        assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR, EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app()));
        // After the failure, the status no longer counts as loading or expanding.
        assertFalse(isLoadingOrExpanding(app()));

        // {status, isExpanding, isLoadingOrExpanding, isSavingOrExpanding}
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}};
        for (String[] c : cases) {
            // Writes the status straight into the manager's preferences, so the three queries can
            // be checked for each stored value without running the service; commit writes it
            // synchronously.
            app().getSharedPreferences("com.elrizo.SonuNigamSongs.Audioplayer_1581370254_661ca90c65.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString(STATUS, c[0]).commit();
            assertEquals(Boolean.parseBoolean(c[1]), isExpanding(app()));
            assertEquals(Boolean.parseBoolean(c[2]), isLoadingOrExpanding(app()));
            assertEquals(Boolean.parseBoolean(c[3]), isSavingOrExpanding(app()));
        }
    }
}
