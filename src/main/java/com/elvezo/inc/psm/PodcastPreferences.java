/*
 * Static reader for the default shared preferences; the private constructor means no instance is
 * ever made.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }


    /**
     * The player type stored in the default preferences under PLAYER_TYPE, STREAM when none is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
