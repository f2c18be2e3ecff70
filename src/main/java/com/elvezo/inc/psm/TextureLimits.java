/*
 * Plain static fields shared app-wide without synchronization; a reader seeing 0 has no limit yet.
 */
package com.elvezo.inc.psm;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, recorded by
 * MaxTextureSizeLinearLayout; 0 until it has been drawn.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
