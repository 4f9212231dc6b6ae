/*
 * Downloads a URL to a local path on the IntentService worker thread, one request at a time. Each
 * step is reported as a local broadcast whose action is the broadcast prefix plus DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main thread before a
 * request is queued, so it records cancel requests in the shared map at once. The worker reads
 * that map before and during each transfer. Bytes go to a .part file that is renamed to the target
 * only once the transfer completes.
 */
package com.rensalia.janetjacksonmadefornow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on a worker thread. A request has no action. CANCEL is handled in
 * onStartCommand, so it reaches a running transfer; queued requests it matches are dropped.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.janetjacksonmadefornow.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";

    /** the latest cancel request per URL */
    private final Map<String, Intent> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent);
        }
        // Cancel intents are queued here too. onHandleIntent returns early for them because their
        // action is set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        File file = new File(toPath);
        File part = new File(toPath + ".part");
        // A cancel made at or after this request's time drops the request before any network work.
        if (cancelled(url, timestamp)) {
            return;
        }
        // An existing target counts as done unless OVERWRITE is set. The DOWNLOADED broadcast then
        // carries all of the request's extras.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            send(new Intent(BROADCAST + "DOWNLOADED").putExtras(intent));
            return;
        }
        send(result("DOWNLOADING", url, cacheFile).putExtra(EXTRA_TO_PATH, toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // An unknown length (-1) becomes 0, so PROGRESS then reports a total of 0.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastReport = 0;
            boolean stopped = false;
            byte[] buffer = new byte[16384];
            // Both streams are closed, even on a cancelled or failed transfer, before the .part
            // file is renamed or deleted below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                // The cancel check runs after each read, so a chunk read after a cancel is never
                // written. At end of stream the && stops before the check, leaving stopped false.
                while ((n = in.read(buffer)) >= 0 && !(stopped = cancelled(url, timestamp))) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // at most two progress reports a second
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        send(result("PROGRESS", url, cacheFile).putExtra(EXTRA_TO_PATH, toPath)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A cancelled transfer removes its partial file. CANCELLED was already sent by
            // cancelled, so no other broadcast follows.
            if (stopped) {
                part.delete();
                return;
            }
            // The target path receives the data only through this rename, so it holds a file from
            // this transfer only once the file is complete.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot rename " + part);
            }
            send(new Intent(BROADCAST + "DOWNLOADED").putExtras(intent));
        } catch (IOException e) {
            // Any I/O failure, including a non-200 status, a rejected type or a failed rename,
            // discards the partial file and reports ERROR with the exception message.
            part.delete();
            send(result("ERROR", url, cacheFile).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a cancel at or after the request's time exists for the URL; then CANCELLED is sent
     * with the cancel request's cache file name.
     */
    private boolean cancelled(String url, long timestamp) {
        // Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or 1200, but not
        // by one stamped 900, which then stays in the map.
        Intent cancel = this.cancels.get(url);
        if (cancel == null || cancel.getLongExtra(EXTRA_TIMESTAMP, 0) < timestamp) {
            return false;
        }
        // The two-argument remove deletes the entry only if it is still this cancel, so a newer
        // cancel stored meanwhile remains for later requests.
        this.cancels.remove(url, cancel);
        send(result("CANCELLED", url, cancel.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME)));
        return true;
    }

    private Intent result(String event, String url, String cacheFile) {
        // Every broadcast built here names the URL and the cache file name, so receivers can match
        // it to their request.
        return new Intent(BROADCAST + event)
                .putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
    }

    private void send(Intent broadcast) {
        // The default category is added to every broadcast, so a receiving filter must list
        // CATEGORY_DEFAULT to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
