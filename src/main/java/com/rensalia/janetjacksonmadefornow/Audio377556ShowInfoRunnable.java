/*
 * Opens Audio377556's track-info dialog from the item alone, like Audio377556TrackInfoListener but
 * without a TrackInfo. It closes the progress dialog, resets and prepares the dialog, and fills
 * the screen's shared trackInfo fields from the item's title and description. It then refreshes
 * the views and sets showingTrackInfo before showing the dialog.
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * Shows the track-info dialog using only the item's title and description.
 */
final class Audio377556ShowInfoRunnable
    implements Runnable {

    private final Audio377556 outer;
    private final AudioItem item;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556ShowInfoRunnable(final Audio377556 outer,
                            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove "getting track info" dialog.
        outer.removeDialog(Audio377556.DIALOG_ID_GET_TRACK_INFO);

        // Clear current info display.
        outer.resetTrackInfo();

        // Prepare dialog.
        outer.prepareTrackInfoDialog();

        // Save track info.
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always empty here, since no track info is used.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Update the views.
        outer.updateTrackInfoText();

        // Show the info.
        // Set flag and show dialog.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio377556.DIALOG_ID_TRACK_INFO);
    }
}
