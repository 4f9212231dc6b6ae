/*
 * Callback for a track-info lookup started for one AudioItem on Audio377549. When the result
 * arrives, it removes the progress dialog and resets the screen's shared trackInfo fields. It then
 * fills them from the item and the optional TrackInfo and refreshes the text. Finally it sets
 * showingTrackInfo, prepares the dialog and shows it, writing the fields directly rather than
 * going through showTrackInfo.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377549TrackInfoListener implements TrackInfoListener
{
    private final AudioItem		item;
    private final Audio377549	outer;

    Audio377549TrackInfoListener(Audio377549 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        outer.removeDialog(Audio377549.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoYear = trackinfo.year;
        }
        else
        {
            // Blanks instead of nulls, and no values left over from an earlier item, when no track
            // info came back.
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths, so trackinfo only ever supplies album, artist and
        // year.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        // Set before showDialog(2), after all detail fields are filled.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio377549.DIALOG_TRACK_INFO);
    }
}
