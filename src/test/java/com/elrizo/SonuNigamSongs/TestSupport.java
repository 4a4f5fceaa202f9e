/*
 * Helpers that turn Robolectric's paused main looper and its recorded service starts into
 * synchronous steps. A test resets the statics, lets the app request a service and then runs it
 * with startNext or run, or drains AsyncTasks with finishAsyncTasks. It then reads what a Recorder
 * caught. Each step ends with idleMain, because local broadcasts and task results are posted to
 * the main looper and are delivered only when that looper idles.
 */
package com.elrizo.SonuNigamSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host for the tests: clears the app's static state, starts the services that the app
 * asked Android to start, waits for their worker threads, and records local broadcasts.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() {
        // Clearing the singleton drops receivers registered by earlier tests, so old Recorders
        // stop collecting.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The next AudioCacheService then starts from a null static caches field.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audioplayer_1581370254_661ca90c65_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the next service that the app started, as Android would, and lets it finish.
     */
    static <T extends Service> ServiceController<T> startNext(Class<T> type) throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        // getNextStartedService also removes the intent from the queue; a null intent or a
        // different service fails the test.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return run(type, intent);
    }

    /**
     * Starts an IntentService with the intent, waits for its worker, then delivers its broadcasts.
     */
    static <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        // Always uses start id 1, so callers needing several commands on one service use their own
        // controller.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Idling the worker looper runs every queued intent on the worker thread before returning.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        // The service's broadcasts were posted to the main looper and are delivered only now.
        idleMain();
        return controller;
    }

    /**
     * Waits for the AsyncTasks started so far, then for their results on the main thread.
     */
    static void finishAsyncTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so this empty
        // task completes only after every task queued before it; after 10 s, get throws
        // TimeoutException.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        idleMain();
    }

    static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With no executor set, exchanges are handled on the server's own thread.
        server.start();
        return server;
    }

    /**
     * Has the server answer the path with the status, content type and body.
     */
    static void answer(HttpServer server, String path, int status, String contentType, byte[] body) {
        // createContext rejects a path that is already registered, so each path can be answered
        // only once per server.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body length is sent as a fixed length; an empty body gives 0, which this API
            // treats as a chunked response of unknown length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static String url(HttpServer server, String path) {
        // Uses the real bound port, which is only known after the server has started.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // The default category lets broadcasts that carry it match too; intents without
            // categories match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers as soon as it is built, with whatever LocalBroadcastManager is current at
            // that moment.
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /**
         * Keeps only exact action matches, in the order they were received.
         */
        List<Intent> of(String action) {
            List<Intent> found = new ArrayList<>();
            for (Intent intent : intents) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
            return found;
        }

        Intent last(String action) {
            List<Intent> found = of(action);
            // Returns null when nothing with that action arrived, which the tests use to assert
            // that a broadcast was never sent.
            return found.isEmpty() ? null : found.get(found.size() - 1);
        }
    }
}
