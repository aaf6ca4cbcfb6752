package com.dralerio.dangdutpanturaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: no ad network is built in, so this shows no ad. load() hides the ad
 * container so it takes no room; resume() does nothing.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
