package com.rensalia.janetjacksonmadefornow;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Reads the tags of a bundled asset, then closes its descriptor.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Not a readable media file.
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // Nothing is left to do with them.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        this.listener.onTrackInfoLoaded(result);
    }
}
