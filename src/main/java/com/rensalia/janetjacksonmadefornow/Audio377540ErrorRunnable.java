/*
 * Runnable that removes Audio377540's DIALOG_ID_GET_TRACK_INFO dialog and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.rensalia.janetjacksonmadefornow;

import android.widget.Toast;

final class Audio377540ErrorRunnable implements Runnable {
	private final Audio377540 outer;
	
	Audio377540ErrorRunnable(Audio377540 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(Audio377540.DIALOG_ID_GET_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
