package com.dralerio.dangdutpanturaoffline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens an app store page: tells the device's store by its maker and falls back to the web page
 * when no app handles the store's own link.
 */
public final class MarketLauncher {

    private MarketLauncher() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package id of a "details?id=..." link, or "" when it names none. */
    public static String extractId(String link) {
        if ((link == null) || !link.startsWith("details?")) {
            return "";
        }
        String id = Uri.parse("market://" + link).getQueryParameter("id");
        return (id != null) ? id : "";
    }

    /** The Samsung store's link for the app the link names, or "" when it names none. */
    public static String findLink(Context context, String link) {
        String id = extractId(link);
        return (id.length() > 0) ? "samsungapps://ProductDetail/" + id : "";
    }

    /** Views url, or fallbackUrl when no app handles url. */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, url));
        }
        catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallbackUrl));
            }
            catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
