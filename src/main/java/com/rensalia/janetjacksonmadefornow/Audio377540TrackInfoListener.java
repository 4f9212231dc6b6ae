/*
 * Fills Audio377540's track-info fields from a loaded TrackInfo and the item's own title and
 * description. It then removes DIALOG_ID_GET_TRACK_INFO and shows DIALOG_ID_TRACK_INFO. A null
 * result leaves artist, album and year as empty strings, and the shoutcast field is always
 * cleared.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377540TrackInfoListener implements TrackInfoListener {
	private final Audio377540 outer;
	private final AudioItem item;
	
	Audio377540TrackInfoListener(Audio377540 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		this.outer.removeDialog(Audio377540.DIALOG_ID_GET_TRACK_INFO);
		Audio377540.resetTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		
		if(result != null) {
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";			
		}
		
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio377540.updateTrackInfoText(this.outer);
		this.outer.showingTrackInfo = true;
		// Here the dialog is prepared only after the text is updated and showingTrackInfo is set,
		// right before showDialog.
		Audio377540.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(Audio377540.DIALOG_ID_TRACK_INFO);
	}
}
