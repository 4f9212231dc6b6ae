/*
 * Holds the title, artist, album and year tags of a track, either read from a prepared
 * MediaMetadataRetriever or left empty.
 */
package com.rensalia.janetjacksonmadefornow;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. Tags that cannot be read are "".
 */
public class TrackInfo {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    TrackInfo() {
    }

    /**
     * The retriever must already have a data source; each tag is read once, and any missing tag
     * becomes "".
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
