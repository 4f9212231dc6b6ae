/*
 * Runnable that replaces dialog id 3 on Audio377525 with dialog id 2, showing only the item's
 * title and description. It blanks artist, album, year and the shoutcast field. All fields are
 * assigned before updateTrackInfoText and before showingTrackInfo is raised.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377525ShowInfoRunnable implements Runnable {
	private final Audio377525 outer;
	private final AudioItem item;
	
	Audio377525ShowInfoRunnable(Audio377525 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoText();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}	
}
