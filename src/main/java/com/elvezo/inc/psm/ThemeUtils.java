/*
 * Static helpers, each resolving one attribute against the context's theme through a one-element
 * TypedArray that is recycled straight after the read.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from theme attributes.
 */
public class ThemeUtils {
    /**
     * The colour the theme gives the attribute, or -1 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // -1 is also the int of opaque white (0xFFFFFFFF), so a theme that sets white cannot be
        // told apart from one that sets nothing.
        int color = a.getColor(0, -1);
        // Recycling returns the array to the pool, so it must come after the read; reading
        // afterwards would throw.
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the given theme applied over it.
     */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getTextColor(Context context) {
        // textColorPrimary is often a colour state list; getColor then returns its default colour.
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of an indicator that is off: the given colour faded by the theme's
     * android:disabledAlpha.
     */
    public static int getIndicatorColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 is used when the theme gives no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Adding 0.5 rounds instead of truncating: opaque red 0xFFFF0000 with alpha 0.3 gives 255
        // * 0.3 + 0.5 = 77, so 0x4DFF0000; the red, green and blue parts are kept.
        return Color.argb((int) (Color.alpha(color) * alpha + 0.5f), Color.red(color), Color.green(color), Color.blue(color));
    }
}
