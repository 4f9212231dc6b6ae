package com.rensalia.janetjacksonmadefornow;

import android.content.Context;

public final class AppInfo {

    static int getAppIconId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The application label. iconId is not used.
     */
    static String getAppName(Context context, int iconId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
