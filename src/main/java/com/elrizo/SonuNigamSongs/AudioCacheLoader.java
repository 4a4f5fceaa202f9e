/*
 * Runs on the IntentService worker thread, one request at a time. It deserializes the named cache
 * map and, unless the service was destroyed meanwhile, registers it with AudioCacheService before
 * broadcasting the outcome locally. The volatile cancelled flag is the only state shared between
 * onDestroy on the main thread and the worker. Every result echoes FILENAME and MERGE_AND_DELETE,
 * so the receiver can match it to its request and knows whether to merge.
 */
package com.elrizo.SonuNigamSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a map and registers it under that name
 * (AudioCacheService.putCache). Reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with
 * FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker thread only after the load
     * has finished.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // A map that finishes loading after destruction is dropped, not registered, so a
            // stopped service leaves the registry as it was.
            if (cancelled) {
                action = "com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                action = "com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException fnfe) {
            // Caught ahead of IOException, its superclass, so a missing file gets its own action
            // instead of ERROR.
            action = "com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ioe) {
            ioe.printStackTrace();
            action = "com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elrizo.SonuNigamSongs.extra.FILENAME", fileName);
        // Defaults to false when the request did not carry the flag.
        result.putExtra("com.elrizo.SonuNigamSongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
