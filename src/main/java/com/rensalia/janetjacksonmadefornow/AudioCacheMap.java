/*
 * Holds one CacheItem per key in a HashMap guarded by the map's own lock. Lookups also answer for
 * absent keys, and every setter creates an entry on first use. Records leave the lock only as
 * copies, through getItem and mergeFrom. readFrom and writeTo define the binary file that the
 * loader, saver and updater move to and from disk, and setPath deletes a replaced file and reports
 * the result through the map listener.
 */
package com.rensalia.janetjacksonmadefornow;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records, keyed by download URL. All access is synchronized.
 */
public class AudioCacheMap {
    /** first int of a .dat file */
    private static final int MAGIC = 0x41434D31;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapEvent {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Both listeners are volatile, and each is read once into a local, so the null check and the
     * call always see the same listener.
     */
    volatile MapEvent mapListener;
    volatile CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapEvent listener) {
        this.mapListener = listener;
    }

    /**
     * True as soon as any setter has created the entry, even before its file is complete.
     */
    public synchronized boolean isAvailable(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The listener fires only on a real change, and it runs on the caller's thread while this
     * map's lock is held.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            CacheStatusListener listener = this.statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setComplete(String key, boolean complete) {
        entry(key).cached = complete;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * An older, different file of the entry is deleted, so the entry is no longer complete.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        String oldPath = item.fileName;
        // A changed path clears cached because the new file is not complete yet, so the updater
        // must set the path before it marks the entry complete.
        if (!oldPath.equals(path)) {
            item.fileName = path;
            item.cached = false;
            File oldFile = new File(oldPath);
            // An empty old path, or a file that no longer exists, deletes nothing and sends no
            // event; otherwise the listener learns whether delete() succeeded.
            if (oldPath.length() > 0 && oldFile.exists()) {
                boolean success = oldFile.delete();
                MapEvent listener = this.mapListener;
                if (listener != null) {
                    listener.onFileDeleted(key, oldPath, success);
                }
            }
        }
    }

    /**
     * The stored path for a key. An absolute path that is not a key is returned unchanged; anything
     * else gives "".
     */
    public synchronized String getCachedPath(String keyOrPath) {
        CacheItem item = this.items.get(keyOrPath);
        if (item != null) {
            return item.fileName;
        }
        // For example, an unknown download URL gives "", while an unknown "/music/a.mp3" comes
        // back unchanged.
        return keyOrPath != null && keyOrPath.startsWith("/") ? keyOrPath : "";
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.rensalia.janetjacksonmadefornow/files/audio_cache").getAbsolutePath();
    }

    /** A fresh file in getDirectory(): hex hash of the URL, "_", the time and the URL's extension. */
    public String createPath(String url) {
        // Only the last path segment is searched for a dot: a URL ending in song.mp3 keeps ".mp3",
        // and one with no dot there, or with no path at all, gets ".audio". A negative hashCode
        // prints as eight hex digits.
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : ".audio";
        return new File(getDirectory(),
                Integer.toHexString(url.hashCode()) + "_" + System.currentTimeMillis() + extension).getAbsolutePath();
    }

    /** Copies the entries of other into this map; other wins on a conflict. */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's lock and stored under this one, so the two locks are
        // never held at the same time, even when two maps merge into each other.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            this.items.putAll(copies);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map, and a key that appears twice keeps its last
        // record.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The layout is shared with readFrom: the MAGIC int, the entry count, then for each entry
        // the key, file name, cached flag, status name and progress. Both methods must change
        // together. writeUTF throws UTFDataFormatException, an IOException, for a string over
        // 65535 encoded bytes.
        out.writeInt(MAGIC);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * The caller must hold the lock; a missing key gets a new CacheItem stored under it.
     */
    private CacheItem entry(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.fileName = item.fileName;
        c.cached = item.cached;
        c.status = item.status;
        c.progress = item.progress;
        return c;
    }
}
