package com.rensalia.janetjacksonmadefornow;

final class Audio377549$18 implements Runnable
{
    final /* synthetic */ AudioItem		val$item;
    final /* synthetic */ Audio377549	owner;

    Audio377549$18(Audio377549 audio377549, AudioItem audioitem)
    {
        owner = audio377549;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same dialog switch as the track info listener, but the details are filled from the item
        // alone.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = val$item.title;
        // Without track info, album, artist, year and comment are always blank.
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
