/*
 * Keeps a map of cached audio files keyed by URL, starts their downloads, has separate background
 * services save and load that map, and relays each outcome as an in-process broadcast. Requests
 * arrive as onStartCommand actions or as direct calls on the bound service; FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater answer with broadcasts that the four
 * inner receivers turn back into map updates and AudioCache broadcasts. The current map and its
 * file name live in cache and cacheName, and a static name-to-map registry is how maps are handed
 * to and from the helper services. pendingDownloads and activeDownloads count in-flight downloads,
 * which keep the service in the foreground; when the count falls to zero the map is saved if it
 * changed and the notification is removed. savingFile and loadingFile name the one save and the
 * one load whose replies are acted on.
 */
package com.elrizo.SonuNigamSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {

    /**
     * Name of the file the current map is saved under; empty until switchCache sets it. download
     * stamps it on every request, and the receivers compare the AUDIO_CACHE_FILENAME of each reply
     * against it to tell current requests from ones made under an earlier map.
     */
    String cacheName = "";
    /**
     * Registry shared by every instance and by the helper services, mapping a cache file name to
     * its map. It stays null until the first putCache creates it as a ConcurrentHashMap, so every
     * reader checks for null.
     */
    private static Map<String, AudioCacheMap> caches;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Obtained in onCreate; every receiver here is registered on it and every outgoing notice is
     * sent through it, so only listeners in this process see them.
     */
    LocalBroadcastManager broadcaster;

    /**
     * hasChanged is true only while lastChangeTime is later than lastSaveTime. Status changes and
     * loads stamp lastChangeTime. Only a SAVED result for savingFile stamps lastSaveTime, with the
     * time that save started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime when that save reports SAVED. Example:
     * save starts at 1000, a status change stamps 1005, SAVED arrives at 1010; lastSaveTime
     * becomes 1000, which is below 1005, so hasChanged stays true and the next saveIfChanged
     * writes again.
     */
    private long saveStartTime;
    /**
     * Name of the one save whose saver replies are acted on. startSaving sets it, so starting a
     * save under a second name replaces it and later replies for the first name are ignored; every
     * saver result, onCreate and onDestroy reset it to empty.
     */
    private String savingFile;
    /**
     * Name of the one load whose cancel, not-found and error replies are acted on; loadCache will
     * not start a second load of the same name while it is set.
     */
    private String loadingFile;
    /**
     * A name to load once the tracked save reports any result; the saver receiver consumes it, and
     * loadCache and a LOADED reply for that name clear it.
     */
    private String pendingFile = "";
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates and the foreground
     * notification share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that raised the foreground notification through
     * showForegroundNotification. Each end result for a pending or current-map download lowers it;
     * it is clamped at zero, and reaching zero saves the map if it changed and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * URLs queued or downloading. It is null rather than empty: every removal that leaves it empty
     * sets it back to null, so isPending and each removal check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Size passed to each AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    //receive messages from FileDownloader (the background service used to load the media files);
    //if the status of a cache item changes, update the cache map, and notify any receivers
    // that are listening for the new status
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.AUDIO_CACHE_FILENAME");
            // Example: a request stamped "old" whose reply arrives after cacheName became "new" is
            // not foreground, so the branches fall back to whether the current map tracks its URL.
            boolean isForegroundCache = (fileName != null && fileName.equals(cacheName));
            if ("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForegroundCache || cache.isTracked(url)) {
                        String filePath = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH");
                        // Marking the URL pending here means a later download call for it returns
                        // true at once instead of sending a second request; the set ignores a URL
                        // that download already added.
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        addPending(url);
                        // The downloader's broadcast is relayed under the AudioCache action with
                        // the same URL and path, so listeners only need to listen to this service.
                        Intent dlIntent = new Intent();
                        dlIntent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.DOWNLOADING");
                        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI", url);
                        dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH", filePath);
                        broadcaster.sendBroadcast(dlIntent);
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean downloadRemoved = false;
                String url = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForegroundCache || cache.isTracked(url)) {
                        String filePath = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH");
                        cache.setKeepCached(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent came from the original download caller and travelled
                        // through the FileDownloader extras; a cancelled PendingIntent is caught
                        // and ignored.
                        if (intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                //tell the original caller to play the downloaded file
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    //the caller is gone; nothing left to do
                                }
                            }
                        }
                        //once we finish downloading the file, remove it from the pending list
                        if (isForegroundCache || isPending(url)) {
                            downloadRemoved = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        //notify anyone that it is downloaded
                        broadcastDownloaded(url, filePath);

                        // Only downloads counted by showForegroundNotification are counted off
                        // here; at zero the map is saved if hasChanged and stopForeground(true)
                        // removes the download notification.
                        if (downloadRemoved) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); //only saves if the cache changed
                                stopForeground(true);
                            }
                        }

                    }
                }

                // Runs for any reply not stamped with the current name, even when the branch above
                // already recorded the file in the current map. It needs a non-empty name, URL and
                // path; a reply missing any of them is dropped.
                if (!isForegroundCache) {
                    String path = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && url != null &&
                            !url.isEmpty() && path != null && !path.isEmpty()) {
                        //the file belongs to another cache map, so let AudioCacheUpdater record it there
                        Intent updIntent = new Intent("com.elrizo.SonuNigamSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // The downloader's extras are copied first so the three explicit
                            // extras below overwrite any keys of the same name. The updater is
                            // started as a foreground service and answers through
                            // AudioCacheUpdaterReceiver.
                            updIntent.putExtras(intent.getExtras());
                        }
                        updIntent.putExtra("com.elrizo.SonuNigamSongs.extra.AUDIO_CACHE_FILENAME", fileName);
                        updIntent.putExtra("com.elrizo.SonuNigamSongs.extra.KEY", url);
                        updIntent.putExtra("com.elrizo.SonuNigamSongs.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                    }
                }

            }
            // Progress only touches the notification, not the map or any broadcast.
            if ("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForegroundCache || cache.isTracked(url)) {
                        long bytes = intent.getLongExtra("com.elrizo.SonuNigamSongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.elrizo.SonuNigamSongs.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH");
                        String fileDisp = "";
                        if (filePath != null) {
                            // The shown name is the text after the last slash, or after the last
                            // backslash when there is no slash. Example: "/data/files/song.mp3"
                            // gives "song.mp3"; a path with neither separator is shown whole.
                            int slash = filePath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filePath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileDisp = filePath.substring(slash + 1);
                            } else {
                                fileDisp = filePath;
                            }
                        }
                        Notification note = getNotificationBuilder()
                                .setContentText(fileDisp)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Same id as startForeground uses, so this replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean wasCancelled = false;
                String url = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForegroundCache || cache.isTracked(url)) {
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                        // As in DOWNLOADED, whether the download was counted is decided before the
                        // URL leaves the pending set.
                        if (isForegroundCache || isPending(url)) {
                            wasCancelled = true;
                        }

                        //once the file is canceled, we may download it again later, but for now,
                        //it is no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (wasCancelled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); //only saves if the cache changed
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean downloadRemoved = false;
                String url = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForegroundCache || cache.isTracked(url)) {
                        cache.setStatus(url, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is relayed in the FILE extra of the ERROR
                        // broadcast; with no message, broadcastError sends ERROR with an empty
                        // FILE.
                        String errMsg = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            Intent errIntent = new Intent();
                            errIntent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.elrizo.SonuNigamSongs.extra.FILE", errMsg);
                            broadcaster.sendBroadcast(errIntent);
                        } else {
                            broadcastError();
                        }

                        // The count check runs before removal for the same reason as in the
                        // DOWNLOADED branch.
                        if (isForegroundCache || isPending(url)) {
                            downloadRemoved = true;
                        }

                        //once the file failed, we may download it again later, but for now,
                        //it is no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (downloadRemoved) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged(); //only saves if the cache changed
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    //receive messages from AudioCacheUpdater (the background service used to record
    // files downloaded for another cache map)
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.PATH");
                    if (intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            //tell the original caller to play the downloaded file
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                //the caller is gone; nothing left to do
                            }
                        }
                    }
                    // When the current map did not track the URL, FileDownloaderReceiver left it
                    // pending and counted, so this reply is what releases it; otherwise it was
                    // already released and only the broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        //notify anyone that it is downloaded
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); //only saves if the cache changed
                            stopForeground(true);
                        }
                    } else {
                        //notify anyone that it is downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); //only saves if the cache changed
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); //only saves if the cache changed
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //receive messages from AudioCacheSaver (the background service used to save the
    // audio cache map data to disk); if it finishes and there was a new cache to load,
    // start up the loader task to start that process
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Stamping the time the save started makes hasChanged false until the next
                    // status change or load, and keeps a change made during the save. Cancel and
                    // error leave it unchanged, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elrizo.SonuNigamSongs.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedIntent);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // loadCache already clears pendingFile when it starts that load; this also
                        // clears it when loadCache skipped because the same name is already
                        // loading.
                        pendingFile = "";
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    //receive messages from AudioCacheLoader (the background service used to load the
    // cache map data from the disk); if it finishes, switch over to the cache list
    // immediately
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0) {
                            AudioCacheMap map;
                            // The loaded map is taken from the static registry; if it is not
                            // registered under that name, nothing happens and no broadcast is
                            // sent.
                            if (!fileName.equals(cacheName)) {
                                //merge the loaded map into the current one and drop the loaded file
                                map = AudioCacheService.getCache(fileName);
                                if (map != null) {
                                    //make sure the cache manager is us
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // merge is called on the loaded map with the previous current
                                    // map as its argument; the loaded map object then becomes the
                                    // current map and is registered under cacheName.
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    AudioCacheService.putCache(cacheName, cache);
                                    //and delete the file after merge
                                    File file = AudioCacheService.this.getFileStreamPath(fileName);
                                    String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleter cacheDeleter = new FileDeleter(new FileDeleter.ResultListener() {
                                            @Override
                                            public void onResult(boolean success) {
                                                //the result is not needed
                                            }
                                        });
                                        cacheDeleter.execute(filePath);
                                    }

                                    // The name is flagged in the "AudioCacheService" preferences
                                    // and dropped from the registry, so getCache no longer returns
                                    // a map under it.
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) {
                                        AudioCacheService.caches.remove(fileName);
                                    }

                                    // Stamping a change makes hasChanged true, so the next
                                    // saveIfChanged writes the merged map under cacheName.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);

                                }
                            }
                        }
                    }
                    else if (fileName.equals(cacheName)) {
                        // loadingFile is still cleared only after this call, so if switchCache
                        // finds no registered map and calls loadCache for this name while
                        // loadingFile still holds it, no second load starts.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFile = "";
                    }
                    else if (fileName.equals(loadingFile)) {
                        // A map loaded under another name stays registered for a later switch.
                        loadingFile = "";
                    }
                }
            }
            if ("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // A missing file for a merge-and-delete load is only flagged as not found, with no
            // broadcast; for any other load an error is broadcast only when it was the tracked
            // load.
            if ("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
                if (intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            // Errors from merge-and-delete loads are dropped; other errors are broadcast only for
            // the tracked load.
            if ("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
                if (!intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failure becomes an ERROR broadcast whose message names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Optional second listener, called after the broadcast on each status change when it is set.
     */
    private CacheManager.StatusListener externalListener;

    /**
     * Installed on each map that becomes current. Stamping lastChangeTime here is what makes
     * hasChanged true until a later save reports SAVED; the state travels as its enum name string.
     */
    private CacheManager.StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            //broadcast the status change, then call the external listener
            Intent intent = new Intent();
            intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.SonuNigamSongs.extra.STATUS", state.name());
            intent.putExtra("com.elrizo.SonuNigamSongs.extra.FILE", url);
            broadcaster.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Declared after deleteListener so that field is already set when this initializer runs; the
     * status listener is added in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * A null map removes the entry for that name; a null or empty name is ignored and does not
     * create the registry.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.caches != null) {
                if (cache != null) {
                    AudioCacheService.caches.put(fileName, cache);
                } else {
                    AudioCacheService.caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created, or when no
     * map is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches != null) {
                cache = AudioCacheService.caches.get(fileName);
            }
        }
        return cache;
    }

    /**
     * Stores true under "notfound_" plus the name, e.g. "notfound_old.map"; apply writes the
     * preference in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            //mark the cache file as missing
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, since the saver looks it up by
     * name. A save for the name already in savingFile is skipped; a null or empty name or a null
     * map starts nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCache(fileName, cache); //make sure the saver can find the map
                    intent.putExtra("com.elrizo.SonuNigamSongs.extra.FILENAME", fileName);
                    savingFile = fileName;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves the current map under whatever name is given, which also registers the current map
     * under that name.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cache);
    }
    /**
     * Writes under cacheName, so nothing is saved while cacheName is empty even if the map
     * changed.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(cacheName, cache);
        }
    }

    /**
     * The loader is started as a plain service and answers through AudioCacheLoaderReceiver; the
     * load is tracked by loadingFile, and a second request for the same name is ignored until a
     * result clears it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elrizo.SonuNigamSongs.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * A registered map is adopted, taking over its listeners, and the previous map is merged into
     * it only when merge is true. With no registered map, a fresh empty map replaces the current
     * one whatever merge is, and a load of that name is requested. cacheName is set last; from
     * then on download stamps the new name.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCache(fileName, cache); //add it so external maps can maintain changes
            //see if we have a separate version of this cache saved; if so, load it
            loadCache(fileName);
        } else {
            //make sure the cache manager is us
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        cacheName = fileName;
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by download when the requested URL already has a file on disk.
     */
    private final void broadcastAlreadyInCache(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI", url);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI", url);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI", url);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the text in ERROR_MESSAGE and the key in FILE, unlike the downloader relay, which
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.SonuNigamSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.SonuNigamSongs.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * True while the last change is newer than the start of the last completed save. Example:
     * change at 2000, last saved save started at 1500, so true; after a save started at 2100
     * reports SAVED, false.
     */
    private final boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate on API 26 and later. Because the builder
     * is reused, anything set on it, such as progress, carries into later builds until it is set
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * ArraySet ignores duplicates, so adding a URL that is already pending does not grow the set.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Each call raises the count that the receivers lower; startForeground with the same id
     * replaces any notification already shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the URL is already pending, its file is already on disk, or a download
     * request was sent; returns false when there is no map, the URL is null or empty, or the
     * network is unavailable, in which case nothing is changed.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        //return true if the download is pending or queued, or the file is already cached
        if (isPending(url)) {
            return true;
        }
        if (cache != null && url != null && url.length() > 0) {
            // A URL the map calls cached but whose file is gone falls through to a new download.
            // Example: cached path exists, so status READY and ALREADY_IN_CACHE; path deleted, so
            // a fresh path and request.
            if (!overwrite && cache.isCached(url)) {
                String filePath = cache.getFilePath(url);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, filePath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs(); //just in case
                // The new path is stored in the map before the request is built, so TO_PATH reads
                // it back from the map.
                String filePath = cache.createFilePath(url);
                cache.setFilePath(url, filePath);
                String mimePrefix = "audio/*";
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI", url);
                dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.TO_PATH", cache.getFilePath(url));
                dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.ACCEPT_HEADER", mimePrefix);
                dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY", autoPlay);
                dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.AUDIO_CACHE_FILENAME", cacheName); //let the receiver ignore this if it came from an old cache
                dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                dlIntent.putExtra("com.elrizo.SonuNigamSongs.extra.OVERWRITE", false);
                //never accept HTML as an audio file
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.elrizo.SonuNigamSongs.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                // The URL is added to the pending set only after the request is sent; the
                // DOWNLOADING reply adds it again, which the set ignores.
                if (!isPending(url)) {
                    //run as a foreground service while downloading
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                }
                startService(dlIntent);

                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * The broadcaster has to exist before the receivers are registered on it, and the channel
     * before any notification is built; each receiver is created and registered only if it is not
     * already set.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or shared EMPTY map is replaced so the status listener below is installed on a
        // map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener; //make sure status changes are correctly propagated

        if (downloaderReceiver == null) {
            //we need some actions updated
            IntentFilter filter;
            filter = new IntentFilter("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SonuNigamSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            //we need some actions updated
            IntentFilter filter;
            filter = new IntentFilter("com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SonuNigamSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            //we need some actions updated
            IntentFilter filter;
            filter = new IntentFilter("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SonuNigamSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            //register for messages from AudioCacheUpdater
            IntentFilter filter;
            filter = new IntentFilter("com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.SonuNigamSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first so no reply arrives during teardown. saveIfChanged then
     * starts a save only if cacheName is set, and its reply is not received here since the saver
     * receiver is gone; the static registry still holds the map for the saver. Listeners are
     * detached before the map is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning true from onUnbind asks the system to call onRebind when a client binds again.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each action falls back to cacheName when no file name is given. A save with ONLY_IF_CHANGED
     * runs only when hasChanged; if the name is still empty, saveCache and loadCache start
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // we don't want this service to continue running if it is explicitly
        // stopped, so return not sticky
        String action =intent.getAction();
        if (action.equals("com.elrizo.SonuNigamSongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (cacheName != null && cacheName.length() > 0) {
                    fileName = cacheName;
                }
            }

            //when asked to, only save if the cache has changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.ONLY_IF_CHANGED", false);
            boolean runNow = true;
            if (onlyIfChanged) {
                if (!hasChanged()) {
                    runNow = false;
                }
            }
            if (runNow) {
                saveCache(fileName);
            }
        }
        if (action.equals("com.elrizo.SonuNigamSongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (cacheName != null && cacheName.length() > 0) {
                    fileName = cacheName;
                }
            }
            loadCache(fileName);
        }
        if (action.equals("com.elrizo.SonuNigamSongs.AudioCache.action.DOWNLOAD")) {
            //download
            String url = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.OVERWRITE", false); //default is not to overwrite
            boolean autoPlay = intent.getBooleanExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY", false); //default is not to autoplay
            PendingIntent pendingIntent = intent.getParcelableExtra("com.elrizo.SonuNigamSongs.extra.AUTOPLAY_INTENT");
                // The result of download is not used; outcomes reach listeners through the
                // broadcasts.
                download(url, overwrite, autoPlay, pendingIntent);
        }
        if (action.equals("com.elrizo.SonuNigamSongs.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.elrizo.SonuNigamSongs.extra.FROM_URI");
            deleteItem(key);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returns an empty string when there is no map, as after onDestroy.
     */
    public final String getCachePath() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * These delegates do nothing, or return "", false or CacheItem.empty(), when there is no map.
     */
    public final void setKeepCached(String key, boolean keepCached) {
        if (cache != null) {
            cache.setKeepCached(key, keepCached);
        }
    }

    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setItemStatusAndProgress(String url, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatusAndProgress(url, progress, status);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final String getFileUrl(String key) {
        String fileUrl = "";
        if (cache != null) {
            fileUrl = cache.getFileUrl(key);
        }
        return fileUrl;
    }

    public final String getFilePath(String key) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(key);
        }
        return filePath;
    }

    public final boolean isCached(String key) {
        boolean cached  = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }

    public final boolean isTracked(String key) {
        boolean tracked  = false;
        if (cache != null) {
            tracked = cache.isTracked(key);
        }
        return tracked;
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true once the key is cached with a non-empty path, whether or not the file still
     * exists and before the background delete finishes; returns false with no map, an empty key,
     * no network, or a key not cached. A successful delete clears the keep flag, sets READY and
     * broadcasts DELETED.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (cache.isCached(key)) {
                        final String filePath = cache.getFilePath(key);
                        if (filePath != null && filePath.length() > 0) {
                            final File file = new File(filePath);
                            if (file.exists()) {
                                // The result may arrive after onDestroy has cleared cache.
                                final AudioCacheMap itemCache = cache;
                                FileDeleter cacheDeleter = new FileDeleter(new FileDeleter.ResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            itemCache.setKeepCached(key, false);
                                            itemCache.setStatus(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, filePath);
                                        }  else {
                                            broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }

                                });
                                cacheDeleter.execute(filePath);
                            } else {
                                //file doesn't exist, so it is no longer kept
                                cache.setKeepCached(key, false);
                                cache.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent, returning its result.
     */
    public final boolean enqueueDownload(final String key) {
        return download(key, false, false, null);
    }
}
