package com.calvotro.juiceworldsong.juicewrld.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a track's URL to its CacheItem and keeps at most size entries: past that, the least recently
 * used entry is dropped and its downloaded file deleted. The map is saved to and loaded from a
 * private app file. Its methods are synchronized because the saver reads it on a worker thread.
 */
public class AudioCacheMap {
    /**
     * Told about every evicted entry that had a downloaded file; deleted is also true when the
     * file was already gone.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * With size 0 every put evicts the entry just added, so this map never keeps an item; setters
     * on it change only a discarded CacheItem.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;
    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusListener;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with size 20, the 21st key evicts the least recently used
                // one, so the map never holds more than size entries.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                // Entries without a downloaded file, or with no path, are dropped without touching
                // storage.
                if (item.downloaded && item.filePath.length() > 0) {
                    File file = new File(item.filePath);
                    // A file that is already gone counts as deleted.
                    boolean deleted = file.delete() || !file.exists();
                    if (callback != null) {
                        callback.onDelete(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the lock. Adding a missing key can evict another entry and delete its file.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * get on an access-ordered map moves the key to the most recent end, so even these reads
     * change the order and need the lock.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * containsKey does not count as a use and leaves the order unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // The listener runs outside the lock, after the new status is stored.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A copy taken under the lock, so callers can iterate it while other threads change the map.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Takes over the entries of the other map that this one lacks.
     */
    public void copyFrom(AudioCacheMap other) {
        // The other map is locked only while its entries are copied, then this one per entry, so
        // the two locks are never held together. Entries beyond size evict earlier ones.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    CacheItem item = obtain(entry.getKey());
                    item.filePath = from.filePath;
                    item.downloaded = from.downloaded;
                    item.status = from.status;
                    item.progress = from.progress;
                }
            }
        }
    }

    /**
     * Downloads go to a folder under the public Music directory, since the map gets no Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * Names the file after the URL's last segment, behind the URL's hash so that two URLs with the
     * same name do not share a file.
     */
    public String buildFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Throws FileNotFoundException when there is no such file; a cancel stops the load early.
     */
    public void load(Context context, String name, Cancellable cancellable) throws IOException {
        // A truncated file ends in EOFException, an IOException, and the entries read so far stay
        // in the map.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            // A count of zero or less loads nothing. Entries go in file order, which save writes
            // from least to most recently used, so the recency order comes back.
            for (int count = in.readInt(); count > 0 && !cancellable.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                // A status name the enum lacks throws IllegalArgumentException, which is rethrown
                // below as IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + name, e);
        }
    }

    /**
     * The file is written only once every entry is, so a cancel leaves the old file as it was.
     */
    public void save(Context context, String name, Cancellable cancellable) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = entries();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            if (cancellable.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException, an IOException, for a key or path over 65535
            // encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        // MODE_PRIVATE replaces the file's contents with the whole buffer in one write.
        try (OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }
}
