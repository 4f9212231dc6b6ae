package com.rensalia.janetjacksonmadefornow;

import android.widget.Toast;

/**
 * Clears the progress dialog, then shows a long toast saying track info could not be fetched.
 */
final class Audio377556$19
    implements Runnable {

    final Audio377556 this$0;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor(s).
    //
    Audio377556$19(final Audio377556 audio377556) {
        this$0 = audio377556;
    }

    @Override
    public final void run() {
        // Remove "getting track info" dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0,
               R.string.unable_to_get_track_info,
               Toast.LENGTH_LONG).show();
    }
}
