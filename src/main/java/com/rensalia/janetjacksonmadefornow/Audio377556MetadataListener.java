/*
 * Bridges one metadata download for one AudioItem back into Audio377556. On success, the stored
 * item and the metadata go to showTrackInfo, which decides what to display. On failure, the error
 * HTML may be kept in the screen's lastBadHtml field. The item is final, so each instance serves
 * exactly one item.
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * Listener for a metadata download started for one item.
 */
final class Audio377556MetadataListener
    implements MetadataLoadTask.DownloadListener {

    private final Audio377556 outer;
    private final AudioItem item;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556MetadataListener(final Audio377556 outer,
                                final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // Called when metadata download completes.
    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        // Show the metadata.
        outer.showTrackInfo(item, metadata);
    }

    // Called if metadata download fails.
    @Override
    public final void onDownloadFailed(final String html,
                                       final int status) {
        // Keep the HTML only for status codes -3 and -1.
        if (status != -3 && status != -1) {
            return;
        }
        // Only status codes -3 and -1 store the HTML. Other failures leave the previous
        // lastBadHtml in place.
        outer.lastBadHtml = html;
    }
}
