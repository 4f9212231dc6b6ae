/*
 * Receives the outcome of one metadata download for one AudioItem on behalf of Audio377549. On
 * success, the captured item and the metadata go to showTrackInfo. On failure, the error text may
 * be written into the screen's lastBadHtml field, which the screen shares with whatever reads it
 * later.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377549MetadataListener implements MetadataLoadTask.DownloadListener {
    private final Audio377549 outer;
    private final AudioItem	item;

    Audio377549MetadataListener(Audio377549 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        // Passes the item together with the loaded metadata back to the screen.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadFailed(String errorMessage, int returnCode)
    {
        // only the return codes -3 and -1 keep the message
        if (returnCode != -3 && returnCode != -1)
            return;
        // For any other return code the message is ignored and lastBadHtml keeps its previous
        // value.
        outer.lastBadHtml = errorMessage;
    }
}
