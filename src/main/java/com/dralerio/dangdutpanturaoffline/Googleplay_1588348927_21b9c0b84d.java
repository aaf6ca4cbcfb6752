package com.dralerio.dangdutpanturaoffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1588348927_21b9c0b84d {

    public void runIntent(final Context context) {

        final Context appContext = context.getApplicationContext();

        final String link = appContext.getResources().getString(R.string.Googleplay_1588348927_21b9c0b84d_sublink);

        if (MarketLauncher.isAmazonDevice() ) {

            String id = MarketLauncher.extractId(link);

            // An empty id means no Amazon link can be built, so only a toast is shown.
            if (id.length() > 0) {

                MarketLauncher.openUrl(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);

            } else {

                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();

            }

        } else if(MarketLauncher.isSamsungDevice()){
            String url = MarketLauncher.findLink(context, link);
            // A null or empty result opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                MarketLauncher.openUrl(context, url, url);
            }
        } else {

            String marketUrl = "market://" + link;
            String webUrl = "http://play.google.com/store/";
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                webUrl += "apps/";
            }
            else if (link.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/";
            }
            webUrl += link;

            MarketLauncher.openUrl(context, marketUrl, webUrl);
        }

    }
}
