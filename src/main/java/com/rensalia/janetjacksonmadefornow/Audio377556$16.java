package com.rensalia.janetjacksonmadefornow;

/**
 * Listener for a metadata download started for one item.
 */
final class Audio377556$16
    implements MetadataLoadTask.DownloadListener {

    final Audio377556 this$0;
    final AudioItem val$item;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556$16(final Audio377556 audio377556,
                                final AudioItem audioitem) {
        this$0 = audio377556;
        val$item = audioitem;
    }

    // Called when metadata download completes.
    @Override
    public final void onMetadataLoaded(final StreamMetadata metadata) {
        // Show the metadata.
        this$0.showTrackInfo(val$item, metadata);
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
        this$0.lastBadHtml = html;
    }
}
