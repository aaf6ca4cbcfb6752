package com.dralerio.dangdutpanturaoffline;

import android.content.Context;

/**
 * The app's name and default colour.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The theme's primary colour. */
    static int defaultColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    /** The app's label, as the launcher shows it. */
    static String getAppTitle(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
