/*
 * Declares what clients may do with the audio cache: look up an entry's state, path and presence,
 * change its progress, status and completion, start or cancel a download, and delete its file.
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * What clients may ask of the audio cache. Keys are download URLs.
 */
public interface AudioCacheController {
    /** Stores the playback resume position (ms) of the entry. */
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    /** Sets whether the entry's file is completely downloaded. */
    void setComplete(String key, boolean complete);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    /** true when the delete was accepted; the outcome is broadcast later. */
    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String key);

    boolean isAvailable(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);
}
