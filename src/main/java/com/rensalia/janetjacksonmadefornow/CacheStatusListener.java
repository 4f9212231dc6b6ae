/*
 * Callback that receives a cache key together with its new status.
 */
package com.rensalia.janetjacksonmadefornow;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
