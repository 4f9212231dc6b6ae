/*
 * Holds the cache state of one key: the file path, whether the file is complete, a status and a
 * resume position.
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * One entry of an {@link AudioCacheMap}.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every unknown key gets this same instance, so a change to its fields is seen by every caller
     * that got it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** absolute path of the cached file, "" when none */
    String fileName = "";
    /** the file is complete */
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    /** playback resume position in ms */
    int progress;

    /** The shared item returned for unknown keys. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
