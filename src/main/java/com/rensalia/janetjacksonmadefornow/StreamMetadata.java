/*
 * Holds one reading of a live stream server's status: listener counts, bitrate and the stream
 * title. A single shared instance stands for "no metadata".
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * The status of a live stream's server.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** Non-zero when the stream is online. */
    int status;
    /**
     * All the counters are plain ints left at 0 until set, so the shared empty instance reports 0
     * for each.
     */
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    StreamMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /**
     * The shared result that stands for "no metadata"; callers compare with it by reference.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return this.streamTitle;
    }
}
