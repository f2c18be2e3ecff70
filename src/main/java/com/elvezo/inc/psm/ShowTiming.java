/*
 * Orders of running the action against showing, closing or failing.
 */
package com.elvezo.inc.psm;

/**
 * When InterstitialHelperBase runs the action handed to show().
 */
public enum ShowTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
