/*
 * RecyclerView that drops its adapter when it is removed from its window, so the list stops
 * holding the adapter and its item views once it leaves the screen.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The true flag recycles the current item views while the adapter is replaced by null.
        swapAdapter(null, true);
    }
}
