/*
 * Routes a metadata download for one AudioItem back to Audio377540. A loaded StreamMetadata goes
 * to the static showTrackInfo along with the activity. Failure statuses -3 and -1 keep the
 * returned HTML in lastBadHtml, and any other failure status is ignored.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377540MetadataListener implements MetadataLoadTask.DownloadListener {
	private final Audio377540 outer;
	private final AudioItem item;
	
	Audio377540MetadataListener(Audio377540 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata result) {
		Audio377540.showTrackInfo(this.outer, this.item, result);
	}

	@Override
	public final void onDownloadFailed(String html, int status) {
		switch(status) {
		case -3:
			this.outer.lastBadHtml = html;
			break;
			
		case -1:
			this.outer.lastBadHtml = html;
			break;					
		}
	}	
}
