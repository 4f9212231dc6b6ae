/*
 * Answers cache questions from the external storage state. Caching counts as enabled exactly when
 * that storage is mounted, and resuming downloads is always on.
 */
package com.rensalia.janetjacksonmadefornow;

import android.os.Environment;

public class CacheSettings {
    /** The cache directory lives on external storage, so it must be mounted. */
    public static boolean isCacheWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether cached files count as valid. */
    public static boolean isCachingEnabled() {
        return isCacheWritable();
    }

    /** Whether queued downloads are resumed. */
    public static boolean isResumeDownloadEnabled() {
        return true;
    }
}
