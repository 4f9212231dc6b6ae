/*
 * Fills Audio377525's track-info fields from a loaded TrackInfo and the item's own title and
 * description, then swaps dialog id 3 for dialog id 2. A null result leaves artist, album and year
 * as empty strings, and the shoutcast field is always cleared. Here prepareTrackInfoDialog runs
 * after the text is updated, just before the dialog is shown.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377525TrackInfoListener implements TrackInfoListener {
	private final Audio377525 outer;
	private final AudioItem item;
	
	Audio377525TrackInfoListener(Audio377525 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		this.outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = this.item.title;
		if(result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";			
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
