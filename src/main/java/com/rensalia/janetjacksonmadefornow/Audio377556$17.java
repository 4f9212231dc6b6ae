package com.rensalia.janetjacksonmadefornow;

final class Audio377556$17
    implements TrackInfoListener {

    final Audio377556 this$0;
    final AudioItem val$item;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556$17(final Audio377556 audio377556,
                                final AudioItem audioitem) {
        this$0 = audio377556;
        val$item = audioitem;
    }

    // Called when track metadata is available.
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
        // Remove "getting track info" dialog.
        this$0.removeDialog(3);

        // Clear current info display.
        this$0.resetTrackInfo();

        // Save track info.
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still opens the dialog, with empty artist, album and year instead of
        // values left from an earlier track.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call, whether or not trackinfo is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        // Update the views.
        this$0.updateTrackInfoText();

        // Show the info.
        // Set flag, prepare and show dialog.
        this$0.showingTrackInfo = true;
        // The flag is set and prepareTrackInfoDialog runs before showDialog(2).
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
