/*
 * Exercises AudioCacheService inside Robolectric against a loopback HttpServer. Each test starts
 * the service with an action intent and then drives the work it hands off, either the
 * FileDownloader it starts or the AsyncTasks it queues, to completion with TestSupport helpers. It
 * then checks the cache map, the files on disk, the recorded local broadcasts and the notification
 * manager. One service is created per test and its controller is reused, so start ids rise within
 * a test. Statics are reset before each test and cache files are deleted after it, so entries
 * never carry over.
 */
package com.elrizo.SonuNigamSongs;

import static com.elrizo.SonuNigamSongs.TestSupport.answer;
import static com.elrizo.SonuNigamSongs.TestSupport.app;
import static com.elrizo.SonuNigamSongs.TestSupport.finishAsyncTasks;
import static com.elrizo.SonuNigamSongs.TestSupport.startNext;
import static com.elrizo.SonuNigamSongs.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 1 and 6 to 8: downloading, deleting, a bound client's queries and the map's size.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the local broadcast actions; the recorder and the assertions append the event name
     * to it.
     */
    private static final String BROADCAST = "com.elrizo.SonuNigamSongs.AudioCache.broadcast.";
    /**
     * Prefix of every extra key, used both for request intents and for the broadcasts read back.
     */
    private static final String EXTRA = "com.elrizo.SonuNigamSongs.extra.";

    /**
     * JUnit creates this scratch folder for each test and removes it afterwards; it lies outside
     * the cache directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Listens on the loopback address at an ephemeral port; each test adds its own paths to it.
     */
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Created after reset and before the service, so it attaches to the fresh
     * LocalBroadcastManager and catches every broadcast of the test.
     */
    private TestSupport.Recorder recorder;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Must run first: the service built below and the recorder then both start from cleared
        // static state.
        TestSupport.reset();
        server = TestSupport.server();
        recorder = new TestSupport.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "STATUS_CHANGE", BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED");
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only onCreate runs here; each test supplies its own intents through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
        // Deletes what is left in the directory that AudioCacheMap.EMPTY reports; listFiles
        // returns null for a missing directory, which is treated as empty.
        File[] files = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (File file : (files != null) ? files : new File[0]) {
            file.delete();
        }
    }

    /**
     * Sends one action with the URL under FROM_URI; callers pass a new startId for each command on
     * the same controller.
     */
    private void start(String action, String url, int startId) {
        controller.withIntent(new Intent("com.elrizo.SonuNigamSongs.AudioCache.action." + action)
                .putExtra(EXTRA + "FROM_URI", url)).startCommand(0, startId);
    }

    /**
     * Keeps the STATUS extra of each STATUS_CHANGE broadcast in arrival order, so a test can
     * compare the whole sequence at once.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.of(BROADCAST + "STATUS_CHANGE")) {
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    /**
     * A tracked entry whose file is on disk and kept cached.
     */
    private String cachedFile(String url, File file) throws Exception {
        // Creating a real empty file gives the delete and eviction tests something on disk to
        // remove.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Writes straight into the service's map, so no download is needed to get a cached entry.
        service.cache.setFilePath(url, file.getPath());
        service.setKeepCached(url, true);
        return file.getPath();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndReportsIt() throws Exception {
        // 20000 bytes of value 7 let the copy be compared byte for byte, and the progress maximum
        // should equal this length.
        byte[] song = new byte[20000];
        Arrays.fill(song, (byte) 7);
        answer(server, "/song.mp3", 200, "audio/mpeg", song);
        String url = url(server, "/song.mp3");
        // An immutable broadcast with action test.PLAY, passed as AUTOPLAY_INTENT; the test later
        // finds it among the broadcasts the app sent.
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        List<Notification> shown = new ArrayList<>();
        // Grabs the download notification at each PROGRESS broadcast, because by the end of the
        // test the notification has been removed.
        new TestSupport.Recorder("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };

        controller.withIntent(new Intent("com.elrizo.SonuNigamSongs.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // The service must already be in the foreground before the downloader runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Takes the FileDownloader start that the service requested and runs it to the end,
        // including its main-thread broadcasts.
        startNext(FileDownloader.class);

        String path = service.getFilePath(url);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(url, recorder.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // A maximum of 20000 shows the total came from the response's Content-Length.
        assertEquals(20000, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Zero notifications means the download notification was cleared once the file was
        // complete.
        assertEquals(0, shadowOf(notifications).size());
        // Index 0: the autoplay PendingIntent is the first ordinary broadcast the app sent,
        // separate from the local broadcasts the recorder sees.
        assertEquals("test.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        // the same URL again: already in the cache, nothing started or shown
        start("DOWNLOAD", url, 2);
        // Start id 2: the second command on the same controller.
        assertEquals(path, recorder.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // startNext already consumed the first start, so null here means the repeat request queued
        // no new download.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFailingServerOrAnHtmlAnswerIsAnError() throws Exception {
        // One path fails with 404 and the other returns 200 with an HTML content type; both must
        // end in ERROR.
        answer(server, "/missing.mp3", 404, "text/plain", "gone".getBytes());
        answer(server, "/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        // Incremented for each URL, so every download is a new command on the same controller.
        int startId = 1;
        for (String url : new String[] {url(server, "/missing.mp3"), url(server, "/page.mp3")}) {
            start("DOWNLOAD", url, startId++);
            startNext(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
            // The entry still reports a target path, but no partial file may remain there.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertEquals(2, recorder.of(BROADCAST + "ERROR").size());
        // The last error belongs to the HTML page, and its FILE extra names the content type that
        // was received.
        assertTrue(recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withoutANetworkOrAUrlNothingIsDownloadedOrShown() {
        // With no active network, download returns false before anything starts; enqueueDownload
        // with an empty URL also returns false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url(server, "/song.mp3"), false, false, null));
        assertFalse(service.enqueueDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aDownloadStoppedPartWayIsCancelled() throws Exception {
        // Holds back the second half of the body, so the transfer is certainly mid-way when the
        // service is destroyed.
        CountDownLatch rest = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 2000 bytes but sends only 1000 before waiting.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // The 10-second limit keeps a failed test from blocking the server thread forever.
                rest.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String url = url(server, "/slow.mp3");
        start("DOWNLOAD", url, 1);
        // The downloader is built by hand instead of with startNext: run would idle its worker and
        // so wait for the whole body, but here the worker must still be busy when the service is
        // destroyed.
        Intent request = shadowOf(app()).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request)
                .create().startCommand(0, 1);
        File file = new File(service.getFilePath(url));
        // Polls every 10 ms, up to 1000 times (about 10 s), until the first 1000 bytes reach the
        // disk.
        for (int i = 0; i < 1000 && file.length() < 1000; i++) {
            Thread.sleep(10);
        }
        // The IntentService's worker looper, read by reflection so that its thread can be joined.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // The destroy happens while the worker is still inside the transfer; only after it is the
        // rest of the body released.
        downloader.destroy();
        rest.countDown();
        // Waits up to 10 s for the worker thread to end, then delivers the broadcasts it posted to
        // the main looper.
        worker.getThread().join(10000);
        TestSupport.idleMain();

        // The expected outcome is status CANCELLED, no file left behind and no notification.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
        assertFalse(file.exists());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void deleteRemovesACachedTrack() throws Exception {
        String url = url(server, "/song.mp3");
        // createFilePath supplies the path the map would choose for this URL, so the file sits
        // where the service expects it.
        String path = cachedFile(url, new File(service.cache.createFilePath(url)));

        start("DELETE", url, 1);
        // DELETE runs as an AsyncTask; this waits for the task and for its result on the main
        // thread.
        finishAsyncTasks();

        assertFalse(new File(path).exists());
        // The entry stays tracked with status READY, but it no longer counts as cached.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).status);
        assertFalse(service.isCached(url));
        Intent deleted = recorder.last(BROADCAST + "DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));

        // a result that comes after the service is gone still reaches the map
        String other = url(server, "/other.mp3");
        path = cachedFile(other, new File(service.cache.createFilePath(other)));
        // Keeps the map reference, because the assertion below goes through it after the service
        // is destroyed.
        AudioCacheMap map = service.cache;
        assertTrue(service.deleteItem(other));
        // The delete task's result is posted to the main looper, which has not been idled yet, so
        // the result arrives only after onDestroy.
        controller.destroy();
        finishAsyncTasks();
        assertFalse(map.isCached(other));
        assertEquals(path, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aFileThatCannotBeDeletedIsAnError() throws Exception {
        String url = url(server, "/song.mp3");
        // a folder that is not empty can't be deleted
        String path = cachedFile(url, new File(folder.newFolder("song"), "part"));
        // The entry is repointed at the folder itself; its child "part" makes the delete fail.
        path = new File(path).getParent();
        service.cache.setFilePath(url, path);

        assertTrue(service.deleteItem(url));
        finishAsyncTasks();

        // The error message is the app's formatted string with the folder path filled in.
        assertEquals(app().getString(R.string.unable_to_delete_file, path),
                recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // After the failure the entry stays cached and no DELETED broadcast is sent.
        assertTrue(service.isCached(url));
        assertNull(recorder.last(BROADCAST + "DELETED"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientQueriesAndSetsItems() {
        // The binder from onBind returns the service object, and the client's calls go directly to
        // it.
        AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app(), AudioCacheService.class))).getService();
        String url = url(server, "/song.mp3");
        assertFalse(client.isTracked(url));
        assertEquals("", client.getItem(url).key);

        // Sets progress 40 and QUEUED in one call; this alone is enough to make the URL tracked.
        client.setItemStatusAndProgress(url, 40, CacheItem.CacheState.QUEUED);
        assertTrue(client.isTracked(url));
        assertFalse(client.isCached(url));
        assertEquals(40, client.getItem(url).progress);

        client.setItemProgress(url, 90);
        client.setItemStatus(url, CacheItem.CacheState.DOWNLOADING);
        client.setKeepCached(url, true);
        // Only a path under the cache directory is set and no file is created, yet together with
        // keep-cached the entry is expected to count as cached.
        String path = new File(client.getCachePath(), "song").getPath();
        service.cache.setFilePath(url, path);
        CacheItem item = client.getItem(url);
        assertEquals(90, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADING, item.status);
        assertTrue(client.isCached(url));
        assertEquals(path, client.getFilePath(url));
        assertEquals("file://" + path, client.getFileUrl(url));
        // Status broadcasts are delivered only when the main looper idles; setItemProgress adds no
        // entry to the sequence.
        TestSupport.idleMain();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statuses());
    }

    @Test
    public void theMapDropsEntriesPastItsSizeWithTheirFiles() throws Exception {
        String old = url(server, "/old.mp3");
        // old has a file on disk, then loses keep-cached, which makes it the one eligible for
        // eviction.
        String path = cachedFile(old, new File(service.cache.createFilePath(old)));
        service.setKeepCached(old, false);
        String kept = url(server, "/kept.mp3");
        // kept is tracked only through the keep-cached flag.
        service.setKeepCached(kept, true);

        // i from 2 to the default size adds size − 1 entries; together with old and kept that
        // makes size + 1, one over the limit.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus(url(server, "/" + i + ".mp3"), CacheItem.CacheState.READY);
        }
        // Removing the evicted file happens in an AsyncTask, so the file check waits for it.
        finishAsyncTasks();

        assertFalse(service.isTracked(old));
        assertFalse(new File(path).exists());
        assertTrue(service.isTracked(kept));
        // 2.mp3, the oldest of the new entries, survives, which shows exactly one entry was
        // dropped.
        assertTrue(service.isTracked(url(server, "/2.mp3")));
        assertEquals(old, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
