/*
 * Handles only the SET_DOWNLOADED action. It takes the cache map registered for the named file, or
 * reads one from disk when none is registered, records the key's new path as a complete DOWNLOADED
 * entry, and rewrites the file with AudioCacheSaver.write. The outcome goes out as a local
 * broadcast keyed by the download URL. On success the broadcast also carries the path and the
 * request's autoplay flag and PendingIntent, so its receiver can start playback.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file that is not the current one, and saves that file.
 * Started with startForegroundService, so it goes foreground in onCreate.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.janetjacksonmadefornow.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A map read here is never registered, so the change reaches only the file. It also
            // has no listeners, so neither a deleted old file nor the status change is reported. A
            // missing file raises FileNotFoundException, which ends as ERROR.
            if (map == null) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            // This must come before setComplete, because a changed path clears the cached flag
            // again.
            map.setPath(key, path);
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED").putExtra(EXTRA_PATH, path)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (InterruptedIOException e) {
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
        } catch (IOException e) {
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
