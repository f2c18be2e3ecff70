/*
 * Glide module that makes Glide decode bitmaps as ARGB_8888 by default and adds no components of
 * its own.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel, twice the memory of
        // RGB_565.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide)
    {
        // Glide's own components are kept.
    }
}
