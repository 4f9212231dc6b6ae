/*
 * Fetches the status page of a SHOUTcast v1 server on a background thread and turns it into a
 * StreamMetadata. The page sits at /7.html on the same scheme, host and port as the stream URI.
 * Its tags are stripped and its seven comma-separated fields are parsed. A failure is kept as a
 * code and reported through the listener on the main thread, followed by an empty result.
 */
package com.rensalia.janetjacksonmadefornow;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Loads the status of a SHOUTcast v1 stream from its 7.html page.
 */
public class MetadataLoadTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoLoader {

    public interface DownloadListener {
        void onMetadataLoaded(StreamMetadata result);

        /**
         * status: -1 network or HTTP error, -2 other error, -3 not a 7.html page.
         */
        void onDownloadFailed(String html, int status);
    }

    private final DownloadListener listener;
    /**
     * Written on the worker thread and read in onPostExecute to report which stream failed.
     */
    private String streamUri;
    /**
     * Holds -1, -2 or -3 as listed for onDownloadFailed. It is set only on a path that returns
     * null.
     */
    private int failure;

    public MetadataLoadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        this.streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            URI stream = URI.create(this.streamUri);
            // A URI without a port gives -1, which makes URL use the scheme's default port.
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends the page only to a browser; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36");
            // Any status other than 200 is reported as a network failure (-1).
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.failure = -1;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // current,status,peak,max,unique,bitrate,title; the title may contain commas.
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                this.failure = -3;
                return null;
            }
            // The title is passed untrimmed. The other six fields must be integers, or
            // NumberFormatException gives -3.
            StreamMetadata result = new StreamMetadata(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (IOException e) {
            this.failure = -1;
        } catch (NumberFormatException e) {
            this.failure = -3;
        } catch (RuntimeException e) {
            // For example a uri that has no host.
            this.failure = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Not called after cancel. A failure is reported, then the empty result closes the progress
     * dialog.
     */
    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result != null) {
            this.listener.onMetadataLoaded(result);
        } else {
            // The stream URI is passed as the html argument.
            this.listener.onDownloadFailed(this.streamUri, this.failure);
            this.listener.onMetadataLoaded(StreamMetadata.empty());
        }
    }
}
