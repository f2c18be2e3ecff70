/*
 * Base for interstitial-ad helpers: show stores a follow-up action and runs it before the ad,
 * right after showing, on close or on failure, as the subclass's ShowTiming says, and tells
 * AdManager each time an interstitial is done. Subclasses supply the ad calls and must call
 * onClosed or onFailed from their ad callbacks. A static receiver, registered through
 * registerStateReceiver, listens for playback-state broadcasts and records the current AudioItem
 * on Paused while awaitingAudioItem is set.
 */
package com.elvezo.inc.psm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

public abstract class InterstitialHelperBase
{
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent == null ? null : intent.getAction();
            if (action != null && "com.elvezo.inc.psm.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.elvezo.inc.psm.extra.STATE");
                // Broadcasts without a state name are ignored.
                if (stateName == null)
                {
                    return;
                }
                AudioService.PlaybackState state;
                try
                {
                    state = AudioService.PlaybackState.valueOf(stateName);
                }
                catch (IllegalArgumentException e)
                {
                    // A state name that is not a PlaybackState constant is ignored rather than
                    // crashing the receiver.
                    return;
                }
                switch (state)
                {
                    case Paused:
                        if (awaitingAudioItem)
                        {
                            Parcelable item = intent.getParcelableExtra("com.elvezo.inc.psm.extra.CURRENT_ITEM");
                            // A null item is accepted and clears currentAudioItem; any other
                            // Parcelable type is ignored and the wait goes on.
                            if (item == null || item instanceof AudioItem)
                            {
                                currentAudioItem = (AudioItem) item;
                                awaitingAudioItem = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private Runnable pendingAction;
    boolean readyToShow = true;

    protected abstract boolean canShowAd(Activity activity);
    protected abstract boolean isAdLoaded();
    protected abstract void loadAd();
    protected abstract boolean showAd(Activity activity);

    protected abstract ShowTiming getRunPolicy();

    /**
     * Clearing after the run means a later onClosed or onFailed cannot run the same action twice.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action)
    {
        // Replaces any action left over from an earlier show that never ran.
        pendingAction = action;

        if (getRunPolicy() == ShowTiming.RUN_BEFORE_SHOWING)
        {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        boolean shown = showAd(activity);

        // When showAd returns false no close or failure callback is expected, so the action runs
        // now whatever the policy; under RUN_BEFORE_SHOWING it already ran and is null here.
        if (!shown || getRunPolicy() == ShowTiming.RUN_AFTER_SHOWING)
        {
            runPendingAction();
            AdManager.onInterstitialDone();
        }
        return shown;
    }

    protected void onShowComplete()
    {
    }

    protected final void onClosed()
    {
        if (getRunPolicy() == ShowTiming.RUN_ON_CLOSED || getRunPolicy() == ShowTiming.RUN_ON_CLOSED_OR_FAILED)
        {
            runPendingAction();
        }
        // AdManager is told on every close, whatever the policy.
        AdManager.onInterstitialDone();
    }

    protected final void onFailed()
    {
        // Under RUN_ON_CLOSED a failure leaves the action pending until onClosed or the next show
        // replaces it.
        if (getRunPolicy() == ShowTiming.RUN_ON_CLOSED_OR_FAILED)
        {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    private static AudioServiceReceiver stateReceiver;

    static Context appContext;
    static boolean audioPlaying;
    static boolean awaitingAudioItem;
    static AudioItem currentAudioItem;

    static void registerStateReceiver(Context context)
    {
        // Registers only once; later calls do nothing until unregisterStateReceiver clears the
        // field.
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elvezo.inc.psm.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context)
    {
        if (stateReceiver != null)
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver not registered
                // with this context; the field is cleared either way so registration can happen
                // again.
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

}
