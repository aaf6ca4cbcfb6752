package com.dralerio.dangdutpanturaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour the attribute names, 0 when the theme has none. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource (e.g. a style) the attribute refers to, 0 when the theme has none. */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with the theme resource themeResId applied on top of its own. */
    static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (its default state), 0 when it has none. */
    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, defColor when it has none. */
    static int getSecondaryColor(Context context, int defColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, defColor);
        } finally {
            a.recycle();
        }
    }
}
