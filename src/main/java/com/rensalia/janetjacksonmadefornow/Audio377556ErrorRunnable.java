/*
 * Runnable posted for Audio377556 when a track-info fetch fails. It holds the screen so it can
 * close the progress dialog and use the screen as the toast's context.
 */
package com.rensalia.janetjacksonmadefornow;

import android.widget.Toast;

/**
 * Clears the progress dialog, then shows a long toast saying track info could not be fetched.
 */
final class Audio377556ErrorRunnable
    implements Runnable {

    private final Audio377556 outer;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556ErrorRunnable(final Audio377556 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Remove "getting track info" dialog.
        outer.removeDialog(Audio377556.DIALOG_ID_GET_TRACK_INFO);
        Toast.makeText(outer,
               R.string.unable_to_get_track_info,
               Toast.LENGTH_LONG).show();
    }
}
