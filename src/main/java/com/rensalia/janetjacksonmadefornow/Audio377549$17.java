package com.rensalia.janetjacksonmadefornow;

final class Audio377549$17 implements TrackInfoListener
{
    final /* synthetic */ AudioItem		val$item;
    final /* synthetic */ Audio377549	owner;

    Audio377549$17(Audio377549 audio377549, AudioItem item)
    {
        owner = audio377549;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoYear = trackinfo.year;
        }
        else
        {
            // Blanks instead of nulls, and no values left over from an earlier item, when no track
            // info came back.
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.updateTrackInfoText();
        // Set before showDialog(2), after all detail fields are filled.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
