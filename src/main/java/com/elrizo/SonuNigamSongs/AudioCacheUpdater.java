/*
 * Applies one finished download to a named cache map and writes that map back to its file, on the
 * worker thread of a foreground IntentService. It prefers the map AudioCacheService holds in
 * memory, so the registered map and its file agree. Otherwise it reads the file, or starts a new
 * map of the default size when there is no file. The entry is marked downloaded, kept cached and
 * pointed at PATH. AUTOPLAY and AUTOPLAY_INTENT pass through to the result unchanged.
 */
package com.elrizo.SonuNigamSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a map other than the current one (SET_DOWNLOADED): marks KEY
 * downloaded at PATH in the map named AUDIO_CACHE_FILENAME (the registered one, else the one in
 * its file, else a new one) and writes that map's file. Reports SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action ends here, with no broadcast and no stopForeground call.
        if (intent == null || !"com.elrizo.SonuNigamSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.KEY");
        String path = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.PATH");
        String action = "com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.ERROR";
        if (cancelled) {
            action = "com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                // A registered map is changed in place, so its other users see the change as well
                // as the file.
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException fnfe) {
                        // With no DeleteListener, files this map evicts are still deleted, but the
                        // results go nowhere.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // The first call creates a missing entry, and that entry's own trim spares it;
                // keepCached then shields it from later trims.
                map.setFilePath(key, path);
                map.setKeepCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Written even when the map came from memory, so the file holds the download at
                // once.
                map.save(this, fileName);
                action = "com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        stopForeground(true);
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elrizo.SonuNigamSongs.extra.KEY", key);
        result.putExtra("com.elrizo.SonuNigamSongs.extra.PATH", path);
        result.putExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY",
                intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY", false));
        // A request without AUTOPLAY_INTENT yields null here, and that null is put on the result
        // as it is.
        PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT");
        result.putExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT", pendingIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
