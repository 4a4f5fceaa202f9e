/*
 * Runs as a foreground service and serializes a map that AudioCacheService has registered by name
 * into the app file of that name, on the IntentService worker thread. onStartCommand posts the
 * notification before the intent joins the worker queue. onHandleIntent saves the map, drops the
 * notification and then broadcasts the outcome. A missing registration and a failed write both end
 * as ERROR; a service destroyed before the save starts reports CANCELLED.
 */
package com.elrizo.SonuNigamSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name, and reports SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground at once. Each
     * service passes its own id, other than AudioCacheService's, so that each drops only its own
     * notification. The "audio_cache" channel is created by AudioCacheService.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, ahead of the queued work, so startForeground is
        // called before any saving begins.
        startForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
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
        String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is the starting value, so a map that is not registered and a save that throws both
        // end here without any reassignment.
        String action = "com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            action = "com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                action = "com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on every outcome of a non-null request, so the notification is removed whether
        // or not the save worked.
        stopForeground(true);
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elrizo.SonuNigamSongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
