/*
 * Checks which store page Googleplay_1588348927_21b9c0b84d.runIntent opens, by reading the VIEW
 * intent it starts. handle registers a viewer for a URL so that the intent for that URL resolves
 * to an installed app.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Googleplay_1588348927_21b9c0b84d.runIntent opens the app's page in the device's store. */
@RunWith(RobolectricTestRunner.class)
public class MarketLauncherTest {

    private static final String ID = "com.dralerio.dangdutpanturaoffline";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs runIntent and returns the URL of the page it opened. */
    private String open() {
        new Googleplay_1588348927_21b9c0b84d().runIntent(app);
        Intent viewed = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        return viewed.getDataString();
    }

    /** Installs an app that views url. */
    private void handle(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package name is built from the URL's scheme, so each URL gets its own viewer.
        info.activityInfo.packageName = "store." + Uri.parse(url).getScheme();
        info.activityInfo.name = "View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void opensThePlayPageOrWithNoStoreAppItsWebPage() {
        // With activity checks on, an intent that no app resolves cannot be started, so the URL
        // opened depends on the viewers handle has installed.
        shadowOf(app).checkActivities(true);
        handle("http://play.google.com/store/apps/details?id=" + ID);
        assertEquals("http://play.google.com/store/apps/details?id=" + ID, open());

        handle("market://details?id=" + ID);
        assertEquals("market://details?id=" + ID, open());
    }

    @Test
    public void opensTheStoreOfAnAmazonOrSamsungDevice() {
        // The manufacturer string alone picks the store URL here; no viewer is registered and
        // activity checks are left off.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/" + ID, open());

        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/" + ID, open());
    }
}
