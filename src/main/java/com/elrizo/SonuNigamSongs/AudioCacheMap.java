/*
 * Keeps an insertion-ordered, size-bounded LinkedHashMap of CacheItem entries behind the object's
 * own lock, and writes the whole map to a private app file with Java serialization. Every setter
 * goes through itemFor, which creates a missing entry and trims at once. Trimming evicts the
 * oldest entries not marked keepCached and hands their files to FileDeleter, whose results reach
 * deleteListener on the main thread. Only status changes notify statusListener, and that call runs
 * outside the lock. Both listeners are transient, so a loaded map has none until its owner sets
 * them.
 */
package com.elrizo.SonuNigamSongs;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map: the status, progress and file of each tracked URL, oldest entry first. It keeps
 * at most size entries. Past that it drops the oldest entries that are not kept cached, deletes
 * their files and reports each result through deleteListener. A map is saved to and loaded from a
 * file in the app's files folder; its listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /**
     * With size 0, a newly added key survives its own trim, but the next new key evicts it unless
     * it is kept cached.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient CacheManager.StatusListener statusListener;
    transient DeleteListener deleteListener;

    /**
     * Upper bound on entries; trim can leave more when all the surplus entries are kept cached or
     * are the key that was just added.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * A file holding some other class reaches callers as a plain IOException, while
     * FileNotFoundException from openFileInput passes through unwrapped, so callers can tell a
     * missing file apart.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream file = context.openFileInput(fileName);
             ObjectInputStream in = new ObjectInputStream(file)) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    /**
     * MODE_PRIVATE replaces any earlier file of that name.
     */
    final void save(Context context, String fileName) throws IOException {
        try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(this);
        }
    }

    /**
     * Holding the map's lock while defaultWriteObject walks items keeps other threads from
     * changing it mid-write; the transient listeners are skipped.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * The folder of the downloaded files. Android points java.io.tmpdir at the app's cache folder.
     */
    public final String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * A file under getDirectory() whose name is made from the URL, so each URL gets its own.
     */
    public final String createFilePath(String url) {
        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same URL always yields the same
        // file name, across runs as well.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public final synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.keepCached);
    }

    /**
     * Never returns null: an untracked key gets a fresh empty item, and changes made to that item
     * are not stored anywhere.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public final String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public final String getFileUrl(String key) {
        String filePath = getFilePath(key);
        // Empty for an untracked key or one with no file yet; otherwise a file: URI for the path.
        return filePath.isEmpty() ? "" : Uri.fromFile(new File(filePath)).toString();
    }

    public final synchronized void setFilePath(String key, String filePath) {
        itemFor(key).filePath = filePath;
    }

    public final synchronized void setKeepCached(String key, boolean keepCached) {
        itemFor(key).keepCached = keepCached;
    }

    public final synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Takes the lock twice, once per call; progress is set first, and the listener hears only
     * about the status.
     */
    public final void setStatusAndProgress(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds the entry when it is new. The status listener is called outside the lock, for a new
     * entry and for each change of status.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            // A new entry counts as a change even when the status given equals the READY default.
            changed = !items.containsKey(key);
            CacheItem item = itemFor(key);
            changed |= (item.status != status);
            item.status = status;
        }
        // Read once into a local so the check and the call see the same listener; the call happens
        // without the map's lock held.
        CacheManager.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the other map's entries; where both track a key, the other map's entry wins.
     */
    public final void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // A key already here keeps its old place in the order but takes the other map's item;
            // new keys go to the end. The CacheItem objects are shared with the other map, not
            // copied.
            items.putAll(entries);
            // Passing null spares no key, so every surplus entry not kept cached can be evicted,
            // oldest first.
            trim(null);
        }
    }

    /**
     * Callers must hold the lock; a new key goes to the end of the order, and the trim that
     * follows spares it.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Drops the oldest entries that are not kept cached, other than newKey, until the map is back
     * to its size.
     */
    private void trim(String newKey) {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Example: size 3 holding A (kept), B, C, D, then adding E gives 5 entries; A is skipped,
        // B is removed (4), C is removed (3), and the loop stops, leaving A, D and E.
        while (items.size() > size && iterator.hasNext()) {
            final CacheItem item = iterator.next();
            if (!item.keepCached && !item.key.equals(newKey)) {
                iterator.remove();
                // Only a path naming an existing file goes to FileDeleter; the entry has already
                // left the map, whatever the deletion result.
                if (!item.filePath.isEmpty() && new File(item.filePath).exists()) {
                    new FileDeleter(new FileDeleter.ResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // The listener is read when the result arrives, not when the deletion
                            // starts.
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(item.key, item.filePath, success);
                            }
                        }
                    }).execute(item.filePath);
                }
            }
        }
    }
}
