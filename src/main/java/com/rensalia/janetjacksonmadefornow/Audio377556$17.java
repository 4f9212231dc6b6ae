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
    public final void onTrackInfo(final TrackInfo trackinfo) {
        // Remove "getting track info" dialog.
        this$0.removeDialog(3);

        // Clear current info display.
        Audio377556.access$5300(this$0);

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
        Audio377556.access$5100(this$0);

        // Show the info.
        // Set flag, prepare and show dialog.
        this$0.showingTrackInfo = true;
        // The flag is set and access$5500 runs before showDialog(2).
        Audio377556.access$5500(this$0);
        this$0.showDialog(2);
    }
}
