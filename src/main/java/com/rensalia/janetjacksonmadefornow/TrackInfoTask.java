/*
 * Reads a track's tags off the main thread and hands them to a listener. doInBackground opens the
 * first parameter with MediaMetadataRetriever and builds a TrackInfo from it. A failure yields an
 * empty TrackInfo instead. onPostExecute then passes the result to the listener on the main
 * thread.
 */
package com.rensalia.janetjacksonmadefornow;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL or a local path.
 */
public class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {
    private final TrackInfoListener listener;

    public TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is read; any further ones are ignored.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https strings go through the overload that takes headers, here an
            // empty map; everything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a readable media file.
            return new TrackInfo();
        } finally {
            try {
                // Runs on success and on failure, so the retriever is released whichever branch
                // returned.
                retriever.release();
            } catch (IOException e) {
                // release declares it from API 29 on; nothing is left to do.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        this.listener.onTrackInfoLoaded(result);
    }
}
