/*
 * Runnable that removes dialog id 3 from Audio377525 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.rensalia.janetjacksonmadefornow;

import android.widget.Toast;

final class Audio377525ErrorRunnable implements Runnable {
	private final Audio377525 outer;
	
	Audio377525ErrorRunnable(Audio377525 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
