/*
 * Robolectric tests that drive AudioCacheService together with its loader, saver, updater and
 * downloader services, using a local HTTP server for downloads. Each test starts from a fresh
 * service that has switched to the map a, whose load fails because no file exists yet. Queued
 * services are run through startNext. The tests check the AudioCache broadcasts the Recorder
 * receives and the maps read back from their files with AudioCacheMap.load.
 */
package com.elrizo.SonuNigamSongs;

import static com.elrizo.SonuNigamSongs.TestSupport.app;
import static com.elrizo.SonuNigamSongs.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Jobs 2 to 5: saving, loading, merge-loading and updating cache maps.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapsTest {

    /**
     * These actions differ from the ones AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
     * send.
     */
    private static final String BROADCAST = "com.elrizo.SonuNigamSongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.elrizo.SonuNigamSongs.extra.";
    private static final String CURRENT = "http://localhost/current.mp3";
    private static final String OTHER = "http://localhost/other.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        recorder = new TestSupport.Recorder(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // the map "a" has no file yet, so its load ends in an error
        service.switchCache("a", false);
        startNext(AudioCacheLoader.class);
    }

    /**
     * Writes a fresh map of the default size, holding one kept-cached entry, straight to the named
     * file without registering it.
     */
    private static void saveMap(String name, String cachedKey) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setKeepCached(cachedKey, true);
        map.save(app(), name);
    }

    @Test
    public void theMapIsSavedAfterTheLastDownloadAndOnRequest() throws Exception {
        HttpServer server = TestSupport.server();
        try {
            // 100 zero bytes served as audio/mpeg make one successful download.
            TestSupport.answer(server, "/song.mp3", 200, "audio/mpeg", new byte[100]);
            String url = TestSupport.url(server, "/song.mp3");
            assertTrue(service.enqueueDownload(url));
            startNext(FileDownloader.class);
            // A saver is expected after the download even though no save was requested.
            startNext(AudioCacheSaver.class);
            assertTrue(AudioCacheMap.load(app(), "a").isCached(url));
            // Removes the downloaded file so it does not outlast the test.
            new File(service.getFilePath(url)).delete();
        } finally {
            server.stop(0);
        }

        Intent save = new Intent("com.elrizo.SonuNigamSongs.AudioCache.action.SAVE_CACHE");
        // A copy of save is sent, so ONLY_IF_CHANGED does not stick to save; with nothing changed
        // since the last save, no service starts.
        controller.withIntent(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(app()).getNextStartedService());
        // putExtra changes save itself, so every later request in this test names a. Without
        // ONLY_IF_CHANGED the save runs anyway, giving the second SAVED.
        controller.withIntent(save.putExtra(EXTRA + "FILENAME", "a")).startCommand(0, 3);
        startNext(AudioCacheSaver.class);
        assertEquals(2, recorder.of(BROADCAST + "SAVED").size());
        assertEquals("a", recorder.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // a change made while a save runs is saved on the next ONLY_IF_CHANGED request
        controller.withIntent(save).startCommand(0, 4);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
        // Idling the worker's looper runs onHandleIntent, so this save finishes before the status
        // change below.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        SystemClock.sleep(10);
        // OTHER is added after the file was written, so only a later save can hold it.
        service.setItemStatus(OTHER, CacheItem.CacheState.QUEUED);
        TestSupport.idleMain();
        // Three saves so far: after the download, on the plain request, and the one run by hand.
        assertEquals(3, recorder.of(BROADCAST + "SAVED").size());
        controller.withIntent(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 5);
        startNext(AudioCacheSaver.class);
        // This time the ONLY_IF_CHANGED request started a saver, and the file now tracks OTHER.
        assertTrue(AudioCacheMap.load(app(), "a").isTracked(OTHER));
    }

    @Test
    public void switchingToASavedMapLoadsItAndAMissingOrForeignFileIsAnError() throws Exception {
        // b is written with OTHER kept cached; once the switch loads b, the service answers from
        // that map.
        saveMap("b", OTHER);
        service.switchCache("b", false);
        startNext(AudioCacheLoader.class);
        assertEquals("b", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(OTHER));

        // no file, and a file that holds no map
        try (FileOutputStream out = app().openFileOutput("text", Context.MODE_PRIVATE)) {
            out.write("no map".getBytes());
        }
        int errors = recorder.of(BROADCAST + "ERROR").size();
        // none has no file and text holds bytes that are not a serialized map; each is expected to
        // add exactly one ERROR.
        for (String name : new String[] {"none", "text"}) {
            controller.withIntent(new Intent("com.elrizo.SonuNigamSongs.AudioCache.action.LOAD_CACHE")
                    .putExtra(EXTRA + "FILENAME", name)).startCommand(0, 2);
            startNext(AudioCacheLoader.class);
            assertEquals(++errors, recorder.of(BROADCAST + "ERROR").size());
        }
    }

    @Test
    public void aMergeLoadTakesInTheCurrentEntriesAndDeletesTheOtherFile() throws Exception {
        service.setKeepCached(CURRENT, true);
        saveMap("b", OTHER);

        // The loader is run directly with MERGE_AND_DELETE, as a merge-load of b would be while a
        // is current.
        TestSupport.run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "b")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Runs pending AsyncTasks so that deletions started by the merge finish before the file
        // checks.
        TestSupport.finishAsyncTasks();

        assertTrue(service.isCached(CURRENT));
        assertTrue(service.isCached(OTHER));
        // a stays the current map and stays registered under a, while b is no longer registered
        // and its file is gone.
        assertSame(service.cache, AudioCacheService.getCache("a"));
        assertNull(AudioCacheService.getCache("b"));
        assertFalse(app().getFileStreamPath("b").exists());
        assertEquals("b", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aDownloadForAnotherMapIsWrittenIntoItsFile() throws Exception {
        saveMap("b", CURRENT);
        // A DOWNLOADED broadcast naming b while a is current imitates a download finished for
        // another map.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", OTHER)
                        .putExtra(EXTRA + "TO_PATH", "/audio/other")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "b"));
        TestSupport.idleMain();
        // The service hands the record to AudioCacheUpdater instead of changing its own map.
        startNext(AudioCacheUpdater.class);

        AudioCacheMap other = AudioCacheMap.load(app(), "b");
        assertTrue(other.isCached(OTHER));
        // CURRENT was already kept cached in b's file, so the updater loaded that file and kept
        // its entries.
        assertTrue(other.isCached(CURRENT));
        assertEquals("/audio/other", other.getFilePath(OTHER));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getItem(OTHER).status);
        // The current map a gains no entry for OTHER.
        assertFalse(service.isTracked(OTHER));
        Intent downloaded = recorder.last(BROADCAST + "DOWNLOADED");
        assertNotNull(downloaded);
        // The AudioCache DOWNLOADED broadcast carries the path given in the downloader's
        // broadcast.
        assertEquals("/audio/other", downloaded.getStringExtra(EXTRA + "TO_PATH"));
    }
}
