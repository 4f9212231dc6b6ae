// Stand-in for an ad service: no ad service is rebuilt, so no ad is ever shown.
package com.rensalia.janetjacksonmadefornow;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    /**
     * Hides the ad container, because there is no ad to put in it.
     */
    static void showContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
