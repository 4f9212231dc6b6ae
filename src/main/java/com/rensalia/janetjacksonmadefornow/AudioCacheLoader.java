/*
 * Runs on the IntentService worker thread, one request at a time. It opens the named file from the
 * app's private files, parses it with AudioCacheMap.readFrom, registers the result under that file
 * name, and reports the outcome by local broadcast. Every broadcast echoes the file name and the
 * merge-and-delete flag, so a receiver can tell which request it answers.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads a .dat cache file from the app's files folder and registers the map with
 * AudioCacheService.putCacheMap before it broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.janetjacksonmadefornow.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The action is chosen later from the outcome; the echoed merge flag is false when the
        // request does not carry it.
        Intent broadcast = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // putCacheMap is reached only after the whole file has parsed, so a failed read registers
        // nothing.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(in));
            broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (InterruptedIOException e) {
            broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.CANCELLED");
        } catch (IOException e) {
            broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
