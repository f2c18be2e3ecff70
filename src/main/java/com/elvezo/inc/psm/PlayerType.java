/*
 * STREAM is the only mode this enum offers.
 */
package com.elvezo.inc.psm;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
