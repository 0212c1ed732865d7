/*
 * Reads colours and resource ids from a context's theme, each public helper resolving one theme
 * attribute. The three colour helpers share getColor, which reads a single attribute through a
 * styled-attribute array and returns the caller's fallback when the theme gives no colour.
 */
package com.zalnoren.chleh2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    /**
     * The resource id the theme gives attr, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final resource, so resourceId names
        // that resource rather than another attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the theme themeId laid over it.
     */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attr) {
        // A fallback of 0 means an unset attribute and a fully transparent colour give the same
        // result.
        return getColor(context, attr, 0);
    }

    // A colour state list gives its default colour.
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, fallback);
        // The array goes back to the system only after index 0 has been read; it must not be used
        // after recycle.
        array.recycle();
        return color;
    }
}
