/*
 * Three static hooks that a screen can call when it attaches an ad layout, resumes, or finishes an
 * interstitial. Each one returns at once and changes nothing.
 */
package com.elvezo.inc.psm;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: this build loads and shows no ads, so the ad layout stays empty.
 */
public class AdManager {
    public static void attach(Activity activity, LinearLayout adLayout) {
        // No ad is loaded into the layout.
    }

    public static void resume() {
        // No ad to refresh.
    }

    public static void onInterstitialDone() {
        // No ad to load next.
    }
}
