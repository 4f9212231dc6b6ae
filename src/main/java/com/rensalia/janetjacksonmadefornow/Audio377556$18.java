package com.rensalia.janetjacksonmadefornow;

/**
 * Shows the track-info dialog using only the item's title and description.
 */
final class Audio377556$18
    implements Runnable {

    final Audio377556 this$0;
    final AudioItem val$item;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556$18(final Audio377556 audio377556,
                            final AudioItem audioitem) {
        this$0 = audio377556;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Remove "getting track info" dialog.
        this$0.removeDialog(3);

        // Clear current info display.
        this$0.resetTrackInfo();

        // Prepare dialog.
        this$0.prepareTrackInfoDialog();

        // Save track info.
        this$0.trackInfoTitle = val$item.title;
        // Artist, album, year and shoutcast are always empty here, since no track info is used.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // Update the views.
        this$0.updateTrackInfoText();

        // Show the info.
        // Set flag and show dialog.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
