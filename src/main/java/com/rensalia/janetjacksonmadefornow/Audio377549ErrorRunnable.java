/*
 * Runnable run on a failed track-info fetch for Audio377549: it drops the progress dialog and puts
 * up a long toast instead of showing any details.
 */
package com.rensalia.janetjacksonmadefornow;

import android.widget.Toast;

final class Audio377549ErrorRunnable implements Runnable
{
    private final Audio377549 outer;

    Audio377549ErrorRunnable(Audio377549 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio377549.DIALOG_GETTING_TRACK_INFO);
        // The toast replaces dialog 3 and no details dialog is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
