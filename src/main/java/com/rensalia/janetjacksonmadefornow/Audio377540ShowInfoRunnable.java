/*
 * Runnable that replaces Audio377540's DIALOG_ID_GET_TRACK_INFO dialog with DIALOG_ID_TRACK_INFO,
 * showing only the item's title and description. It blanks artist, album, year and the shoutcast
 * field. The static helpers take the activity as an argument, and every field is set before
 * updateTrackInfoText runs.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377540ShowInfoRunnable implements Runnable {
	private final Audio377540 outer;
	private final AudioItem item;
	
	Audio377540ShowInfoRunnable(Audio377540 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(Audio377540.DIALOG_ID_GET_TRACK_INFO);
		Audio377540.resetTrackInfo(this.outer);
		Audio377540.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio377540.updateTrackInfoText(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio377540.DIALOG_ID_TRACK_INFO);
	}	
}
