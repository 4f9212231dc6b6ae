package com.rensalia.janetjacksonmadefornow;

final class Audio377549$16 implements MetadataLoadTask.DownloadListener {
    final /* synthetic */ Audio377549 this$0;
    final /* synthetic */ AudioItem	val$item;

    Audio377549$16(Audio377549 audio377549, AudioItem item) {
        this$0 = audio377549;
        val$item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        // Passes the item together with the loaded metadata back to the owner.
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onDownloadFailed(String errorMessage, int returnCode)
    {
        // only the return codes -3 and -1 keep the message
        if (returnCode != -3 && returnCode != -1)
            return;
        // For any other return code the message is ignored and lastBadHtml keeps its previous
        // value.
        this$0.lastBadHtml = errorMessage;
    }
}
