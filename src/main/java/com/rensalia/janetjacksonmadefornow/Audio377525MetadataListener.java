/*
 * Routes a metadata download for one AudioItem back to Audio377525. A loaded StreamMetadata goes
 * to showTrackInfo with the stored item. Failure statuses -3 and -1 keep the returned HTML in
 * lastBadHtml, and any other failure status is ignored.
 */
package com.rensalia.janetjacksonmadefornow;

final class Audio377525MetadataListener implements MetadataLoadTask.DownloadListener {
	private final Audio377525 outer;
	private final AudioItem item;
	
	Audio377525MetadataListener(Audio377525 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata result) {
		this.outer.showTrackInfo(this.item, result);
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
