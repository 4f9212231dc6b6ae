/*
 * Copies one track, named in the launch intent, into the public folder for the requested sound
 * type. It then records the file in the media store and makes it the default sound of that type.
 * The track is read from an asset, a complete cached file, a URL or a local path, in that order of
 * preference. Success or failure is always reported as one local broadcast.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder and makes it the default
 * sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra this service reads and every broadcast action it sends begins with this prefix.
     */
    private static final String PREFIX = "com.example.janetjacksonmadefornow.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone, and so does any type other than
        // notification or alarm.
        int type = intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        }
        // Starts as the error action, so an exception or a null insert result both end in the
        // ERROR broadcast.
        String result = PREFIX + "SetRingtoneService.ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The return value is not checked; if the folder cannot be made, opening the output
            // file throws and the error is broadcast.
            dir.mkdirs();
            File target = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = openSource(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB blocks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            String path = target.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(target).toString()));
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.TITLE, item.title);
            values.put(MediaStore.Audio.Media.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(column, true);
            // A file set before is still in the media store; its old row is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // reported by the ERROR broadcast
        }
        // Sent on every path, with CATEGORY_DEFAULT, to local receivers only.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's bytes: an asset, a complete cached file, a web URL or a local file. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are looked up under the folder named in the intent.
            return getAssets().open(folder + "/" + item.uri);
        }
        // Reads the same shared cache map as the rest of the app; if none is loaded, the cache is
        // skipped.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.type == AudioItem.TrackType.FILE && cacheMap != null && cacheMap.isInCache(item.uri)) {
            return new FileInputStream(cacheMap.getCachedPath(item.uri));
        }
        if (item.isWebUrl() || item.uri.startsWith("file:")) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }
}
