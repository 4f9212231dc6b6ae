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
        Audio377549.access$5300(owner);
        owner.detailTitle = val$item.title;
        if (trackinfo != null)
        {
            owner.detailAlbum = trackinfo.album;
            owner.detailArtist = trackinfo.artist;
            owner.detailYear = trackinfo.year;
        }
        else
        {
            // Blanks instead of nulls, and no values left over from an earlier item, when no track
            // info came back.
            owner.detailAlbum = "";
            owner.detailArtist = "";
            owner.detailYear = "";
        }
        owner.detailComment = "";
        owner.detailDescription = val$item.description;
        Audio377549.access$5100(owner);
        // Set before showDialog(2), after all detail fields are filled.
        owner.detailsRequested = true;
        Audio377549.access$5500(owner);
        owner.showDialog(2);
    }
}
