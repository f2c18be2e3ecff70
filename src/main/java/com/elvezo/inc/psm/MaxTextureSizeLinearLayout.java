/*
 * LinearLayout that, on its first draw, copies the canvas's largest bitmap size into TextureLimits
 * when drawing is hardware accelerated, then turns drawing off again.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Layouts skip onDraw by default; this flag lets the first draw reach it.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // getMaximumBitmapWidth and getMaximumBitmapHeight exist only from API 14.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (canvas.isHardwareAccelerated())
            {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Only the first pass matters, so later draws skip onDraw; if that pass was not
        // accelerated the limits stay unset.
        setWillNotDraw(true);
    }
}
