package com.rensalia.janetjacksonmadefornow;

import android.widget.Toast;

final class Audio377549$19 implements Runnable
{
    final /* synthetic */ Audio377549 owner;

    Audio377549$19(Audio377549 audio377549)
    {
        owner = audio377549;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The toast replaces dialog 3 and no details dialog is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
