/*
 * Serves save requests on the IntentService worker thread. It takes the map registered for the
 * named file, writes it with write, and announces SAVED, CANCELLED or ERROR by a local broadcast
 * that carries the file name. AudioCacheUpdater reuses write and goForeground, so both services
 * write files the same way and post the same notification while they work.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the registered map of a cache file to the app's files folder. Started with
 * startForegroundService, so it goes foreground in onCreate.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.janetjacksonmadefornow.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this);
    }

    /**
     * Shows the cache notification, as a service started with startForegroundService must. Only
     * AudioCacheService starts the saver and the updater, after its onCreate made the channel.
     */
    static void goForeground(Service service) {
        // Both services post under this one notification id and the "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Writes a map to a temporary file, then renames it to the cache file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // The temporary file sits next to the target in the same private folder, so the rename
        // stays within one directory.
        File temp = context.getFileStreamPath(fileName + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp.getName(), MODE_PRIVATE)))) {
            // The stream is closed when the try block ends, before the rename, so every buffered
            // byte has been written first; a failed write leaves the old cache file untouched.
            map.writeTo(out);
        }
        // When the rename fails, the .tmp file is left behind and the caller gets an IOException.
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Cannot rename " + temp);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcast = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName);
        try {
            write(this, fileName, AudioCacheService.getCacheMap(fileName));
            broadcast.setAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        } catch (InterruptedIOException e) {
            broadcast.setAction(PREFIX + "AudioCacheSaver.broadcast.CANCELLED");
        } catch (IOException e) {
            broadcast.setAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Removes the notification that onCreate posted.
        stopForeground(true);
        super.onDestroy();
    }
}
