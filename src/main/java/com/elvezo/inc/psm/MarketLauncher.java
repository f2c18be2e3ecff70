/*
 * Static helpers driven by the build-time STORE constant. The two store checks read STORE, the
 * link helpers turn a "details?id=" sub-link into other app references, and openMarketLink tries
 * the store link first and then the web link.
 */
package com.elvezo.inc.psm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens app store links for the store this build is published on.
 */
public class MarketLauncher {
    private enum Store { GOOGLE_PLAY, AMAZON, ALTERNATE }

    // The store this build is published on.
    private static final Store STORE = Store.GOOGLE_PLAY;

    // The alternate store's address of an app page, followed by the app's package name; none for
    // this build.
    private static final String ALTERNATE_STORE_URL = "";

    public static boolean isAmazonStore() {
        return STORE == Store.AMAZON;
    }

    public static boolean isAlternateStore() {
        return STORE == Store.ALTERNATE;
    }

    /**
     * The package name a "details?id=" sub-link names, or "" for any other sub-link.
     */
    private static String getAppPackage(String subLink) {
        // Example: "details?id=a.b" gives "a.b", while a sub-link such as "search?q=x" gives an
        // empty package.
        return subLink.startsWith("details?id=") ? subLink.substring("details?id=".length()) : "";
    }

    /**
     * The app part of the Amazon links (amzn://apps/… and …/gp/mas/dl/…), or "" when the
     * sub-link names no app.
     */
    public static String getAmazonAppId(String subLink) {
        String packageName = getAppPackage(subLink);
        // Example: the package "a.b" becomes "android?p=a.b". A sub-link without a package gives
        // an empty result, never the prefix alone.
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The alternate store's page of the app the sub-link names, or null when there is none.
     */
    public static String getAlternateStoreLink(Context context, String subLink) {
        String packageName = getAppPackage(subLink);
        // A link is returned only when both the store address and the package are non-empty;
        // otherwise the result is null.
        return (ALTERNATE_STORE_URL.length() > 0 && packageName.length() > 0) ? ALTERNATE_STORE_URL + packageName : null;
    }

    /**
     * Opens the store link, or the web link when no app handles it; shows a message when neither
     * can be opened.
     */
    public static void openMarketLink(Context context, String link, String webLink) {
        try {
            // ActivityNotFoundException is the only failure handled here, so the web link is tried
            // only when no app takes the store link.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
            }
            catch (ActivityNotFoundException e2) {
                // The message appears only when neither link has a handler.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
