/*
 * Checks which link Market237920.runIntent opens, depending on which schemes have an installed
 * VIEW handler: the market link first, then the web store link over http, and a message when
 * neither can open. checkActivities makes startActivity throw for an intent no activity takes,
 * which is what leads to each fall-back. opened reads the started intent that Robolectric
 * recorded.
 */
package com.elvezo.inc.psm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Google Play link of Market237920 and MarketLauncher's fall-backs. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As on a device: a link no installed app takes cannot be started.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** Installs an app that opens VIEW links of the scheme. */
    private void install(String scheme) {
        // Package and class names come from the scheme, so each installed handler is distinct.
        ComponentName app = new ComponentName("app." + scheme, "app." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // An implicit startActivity matches only filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(app);
        shadowOf(pm).addIntentFilterForActivity(app, filter);
    }

    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Action and data joined by a space, or null when no activity was started.
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void runIntentOpensTheStoreApp() {
        install("market");
        // Both schemes are installed, so the market link must be chosen over the web one.
        install("http");
        new Market237920().runIntent(activity);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.elvezo.inc.psm", opened());
    }

    @Test
    public void withoutAStoreAppTheWebStoreOpens() {
        install("http");
        new Market237920().runIntent(activity);
        assertEquals(Intent.ACTION_VIEW + " http://play.google.com/store/apps/details?id=com.elvezo.inc.psm", opened());
        // Falling back to the web link shows no message.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void whenNothingOpensTheLinkAMessageShows() {
        new Market237920().runIntent(activity);
        // With no handler, no start is recorded and the latest toast holds the failure message.
        assertNull(opened());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
    }
}
