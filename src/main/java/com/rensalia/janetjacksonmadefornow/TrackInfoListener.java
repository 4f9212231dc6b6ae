/*
 * Receives the tags once a read ends; TrackInfoTask always passes a non-null result.
 */
package com.rensalia.janetjacksonmadefornow;

public interface TrackInfoListener {
    /**
     * Called on the main thread, also when the tags could not be read.
     */
    void onTrackInfoLoaded(TrackInfo result);
}
