/*
 * Receives the result of a track-info lookup for one AudioItem on Audio377556 and shows it. Title
 * and description always come from the item. Artist, album and year come from the TrackInfo when
 * one is given and are blanked otherwise, while shoutcast is always blanked. The screen's shared
 * trackInfo fields are reset, rewritten and pushed to the views with updateTrackInfoText. Only
 * then is showingTrackInfo set and the dialog prepared and shown.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377556TrackInfoListener
    implements TrackInfoListener {

    private final Audio377556 outer;
    private final AudioItem item;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556TrackInfoListener(final Audio377556 outer,
                                final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // Called when track metadata is available.
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
        // Remove "getting track info" dialog.
        outer.removeDialog(Audio377556.DIALOG_ID_GET_TRACK_INFO);

        // Clear current info display.
        outer.resetTrackInfo();

        // Save track info.
        outer.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with empty artist, album and year instead of
        // values left from an earlier track.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on every call, whether or not trackinfo is present.
        outer.trackInfoShoutcast = "";
        // On both paths the description comes from the item, never from trackinfo.
        outer.trackInfoDescription = item.description;

        // Update the views.
        outer.updateTrackInfoText();

        // Show the info.
        // Set flag, prepare and show dialog.
        outer.showingTrackInfo = true;
        // The flag is set and prepareTrackInfoDialog runs before showDialog(2).
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio377556.DIALOG_ID_TRACK_INFO);
    }
}
