/*
 * Checks when InterstitialHelperBase runs a caller's action relative to showing an ad under each
 * ShowTiming. A subclass whose ad is always loaded logs each show and each action, and its showAd
 * result is chosen per case. The last test drives a real screen through Host and checks the static
 * awaitingAudioItem and currentAudioItem pair, which the registered receiver fills on a pause.
 * Those statics and the receiver outlive a test, so tearDown clears them.
 */
package com.elvezo.inc.psm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** When InterstitialHelperBase runs the action, and the item it records from AudioService. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /** The ad network's part: the program has none, so the test supplies one. */
    static class Helper extends InterstitialHelperBase {
        /**
         * "show" from showAd and "action" from the action, in call order; the asserts compare
         * whole sequences.
         */
        final List<String> log = new ArrayList<>();
        final ShowTiming timing;
        /**
         * What showAd returns, that is, whether the show succeeded.
         */
        final boolean shows;

        Helper(ShowTiming timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override protected boolean canShowAd(Activity activity) { return true; }
        @Override protected boolean isAdLoaded() { return true; }
        @Override protected void loadAd() { }
        @Override protected ShowTiming getRunPolicy() { return timing; }

        @Override protected boolean showAd(Activity activity) {
            log.add("show");
            return shows;
        }

        List<String> show() {
            // The null activity only reaches canShowAd and showAd, which do not use it here.
            show(null, () -> log.add("action"));
            return log;
        }
    }

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
        // Reset so a later test does not start with the wait flag or an item left by this one.
        InterstitialHelperBase.awaitingAudioItem = false;
        InterstitialHelperBase.currentAudioItem = null;
    }

    @Test
    public void showRunsTheActionAfterTheAdCloses() {
        Helper helper = new Helper(ShowTiming.RUN_ON_CLOSED, true);
        assertEquals(Arrays.asList("show"), helper.show());
        helper.onClosed();
        assertEquals(Arrays.asList("show", "action"), helper.log);
    }

    @Test
    public void eachPolicyRunsTheActionOnceAtItsTime() {
        // Both of these policies run the action inside show() itself, before or after the ad, with
        // no callback needed.
        assertEquals(Arrays.asList("action", "show"), new Helper(ShowTiming.RUN_BEFORE_SHOWING, true).show());
        assertEquals(Arrays.asList("show", "action"), new Helper(ShowTiming.RUN_AFTER_SHOWING, true).show());

        Helper closed = new Helper(ShowTiming.RUN_ON_CLOSED, true);
        closed.show();
        // Under RUN_ON_CLOSED a failure after a successful show never runs the action.
        closed.onFailed();
        assertEquals(Arrays.asList("show"), closed.log);

        Helper closedOrFailed = new Helper(ShowTiming.RUN_ON_CLOSED_OR_FAILED, true);
        closedOrFailed.show();
        closedOrFailed.onFailed();
        // The failure runs the action and the later close must not run it again, so the log holds
        // one "action".
        closedOrFailed.onClosed();
        assertEquals(Arrays.asList("show", "action"), closedOrFailed.log);

        // No close follows a failed show, so the action runs at once.
        Helper failed = new Helper(ShowTiming.RUN_ON_CLOSED, false);
        failed.show();
        // The later onClosed must not run the action a second time.
        failed.onClosed();
        assertEquals(Arrays.asList("show", "action"), failed.log);
    }

    @Test
    public void thePausedItemIsRecordedWhileAwaited() throws Exception {
        Host host = new Host();
        Activity activity = host.start("Audio283842").get();
        InterstitialHelperBase.registerStateReceiver(host.app);
        // The receiver is registered before the flag is set, so it is listening before any state
        // broadcast arrives.
        InterstitialHelperBase.awaitingAudioItem = true;

        activity.findViewById(R.id.play).performClick();
        host.drain();
        // Playing does not satisfy the wait; only the pause clears the flag and records the item,
        // here "Morning Tone", the track the play button starts.
        assertTrue(InterstitialHelperBase.awaitingAudioItem);

        activity.findViewById(R.id.pause).performClick();
        host.drain();
        assertFalse(InterstitialHelperBase.awaitingAudioItem);
        assertEquals("Morning Tone", InterstitialHelperBase.currentAudioItem.title);
    }
}
