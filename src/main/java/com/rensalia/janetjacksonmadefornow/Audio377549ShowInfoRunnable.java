/*
 * Runnable that opens Audio377549's track-info dialog from an AudioItem alone, without any fetched
 * track info. It clears the progress dialog, resets and prepares the details, writes title and
 * description into the screen's shared trackInfo fields, refreshes the text, sets showingTrackInfo
 * and only then shows the dialog.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377549ShowInfoRunnable implements Runnable
{
    private final AudioItem		item;
    private final Audio377549	outer;

    Audio377549ShowInfoRunnable(Audio377549 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same dialog switch as the track info listener, but the details are filled from the item
        // alone.
        outer.removeDialog(Audio377549.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        // prepareTrackInfoDialog runs here before any field is written, while the listener calls
        // it after updateTrackInfoText.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // Without track info, album, artist, year and comment are always blank.
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio377549.DIALOG_TRACK_INFO);
    }
}
