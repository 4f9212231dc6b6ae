/*
 * Looks up colours and resource ids through a context's theme and gives fallbacks when the theme
 * leaves an attribute unset.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the theme.
 */
public final class ThemeUtils {

    /**
     * The resource id a theme attribute points to, or 0 when the theme does not set it.
     */
    static int getThemeResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute is asked to follow references, so an attribute that points to another
        // attribute yields the final resource id.
        return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrap(Context c, int themeRes) {
        // The returned context applies themeRes on top of c's theme; the colour getters below
        // expect such a themed context.
        return new ContextThemeWrapper(c, themeRes);
    }

    static int getActiveColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour, or activeColor at half alpha when the theme has none.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // Without a secondary colour the alpha is halved: activeColor 0xFF212121 gives 0x80212121.
        int color = a.hasValue(0) ? a.getColor(0, 0) : (activeColor & 0x00FFFFFF) | 0x80000000;
        a.recycle();
        return color;
    }

    /**
     * The colour of a theme attribute; for a colour state list, its default colour.
     */
    static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        // An attribute the theme does not set yields 0, which is fully transparent.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
