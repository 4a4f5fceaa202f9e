/*
 * Handles each request as one HTTP GET streamed to a local file, on the IntentService worker
 * thread, strictly in order. Every broadcast is built by result, which echoes FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME so the receiver can match it to its request. DOWNLOADING goes out
 * first, then PROGRESS reports, then DOWNLOADED, ERROR or CANCELLED. The volatile cancelled flag
 * is set by onDestroy on the main thread and is polled before each read, so a cancel takes effect
 * at the next buffer.
 */
package com.elrizo.SonuNigamSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads each URL it is started with into its TO_PATH, one at a time, and reports every step
 * as a local broadcast that AudioCacheService's FileDownloaderReceiver reads. An HTTP error or an
 * unacceptable MIME type is an ERROR, and a download still running when the service is destroyed
 * is CANCELLED; neither leaves a file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // TO_PATH must be present, since new File(null) throws before any broadcast is sent.
        File file = new File(intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH"));
        // Sent even when an existing file is then taken as the download.
        send(result("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.DOWNLOADING", intent));
        // Without OVERWRITE a file that is already there is kept as the download.
        if (!intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.OVERWRITE", false) && file.exists()) {
            sendDownloaded(intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // Only http and https URLs yield an HttpURLConnection; the request itself goes out at
            // getResponseCode, not here.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success, so a 206 or any other 2xx status is also an ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra("com.elrizo.SonuNigamSongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && badTypes != null) {
                for (String badType : badTypes) {
                    // A prefix match: an entry such as text/ rejects every text type, and
                    // text/html also rejects text/html; charset=utf-8. A response with no
                    // Content-Type skips the check.
                    if (type.startsWith(badType)) {
                        sendError(intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // -1 when the server sends no length, and it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 makes the first chunk always send a report.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel stops the loop after the
                // current write, and try-with-resources closes the file before any deletion below.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // at most two progress reports a second, the first one at once
                    long now = System.currentTimeMillis();
                    // Example: chunks arriving at 0, 200 and 600 ms after the first give reports
                    // at 0 and 600; a transfer shorter than 500 ms sends only the first report.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = result("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.elrizo.SonuNigamSongs.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.elrizo.SonuNigamSongs.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // Read again here, so a cancel that lands after the last read still ends as CANCELLED,
            // with the file removed.
            if (cancelled) {
                file.delete();
                send(result("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.CANCELLED", intent));
            } else {
                sendDownloaded(intent);
            }
        } catch (IOException e) {
            // Any I/O failure, mid-stream included, goes through sendError, which removes what is
            // at TO_PATH, even a file that was there before an OVERWRITE request.
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every way out of the try, the early error returns included.
                connection.disconnect();
            }
        }
    }

    private void sendDownloaded(Intent request) {
        Intent intent = result("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.DOWNLOADED", request);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY",
                request.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY", false));
        PendingIntent pendingIntent = request.getParcelableExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT");
        // AUTOPLAY_INTENT is copied only when the request carried one; AUTOPLAY defaults to false.
        if (pendingIntent != null) {
            intent.putExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        send(intent);
    }

    private void sendError(Intent request, String message) {
        // The file is deleted before the broadcast, so a receiver never sees an ERROR while this
        // request's file is still at TO_PATH.
        new File(request.getStringExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH")).delete();
        Intent intent = result("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * A broadcast for the download that request started: FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME as they were given.
     */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI",
                request.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI"));
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH",
                request.getStringExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH"));
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.elrizo.SonuNigamSongs.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
