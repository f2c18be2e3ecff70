/*
 * Opens the store page named by the Market237920_sublink string resource in the store
 * MarketLauncher reports (Amazon, an alternate store, or Google Play), passing an app link plus a
 * web fallback.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import android.widget.Toast;

public class Market237920
{
    public void runIntent(Context context)
    {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Market237920_sublink);
        if (MarketLauncher.isAmazonStore())
        {
            String amazonAppId = MarketLauncher.getAmazonAppId(subLink);
            // An empty Amazon id means the link has no Amazon form, so a toast is shown instead.
            if (amazonAppId.length() > 0)
            {
                MarketLauncher.openMarketLink(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLauncher.isAlternateStore())
        {
            String alternateStoreLink = MarketLauncher.getAlternateStoreLink(context, subLink);
            // Without an alternate link nothing opens and no message is shown.
            if ((alternateStoreLink != null) && (!alternateStoreLink.equals("")))
            {
                MarketLauncher.openMarketLink(context, alternateStoreLink, alternateStoreLink);
            }
        }
        else
        {
            String link = "market://" + subLink;
            boolean detailsLink = subLink.startsWith("details?");
            boolean developerLink = subLink.startsWith("developer?");
            String webStoreLink = (detailsLink || developerLink) ? "http://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink;
            if (subLink.startsWith("dev?"))
            {
                webStoreLink = "https://play.google.com/store/apps/" + subLink;
            }
            MarketLauncher.openMarketLink(context, link, webStoreLink);
        }
    }
}
