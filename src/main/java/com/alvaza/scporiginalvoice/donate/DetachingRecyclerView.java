/*
 * Drops the adapter whenever the view leaves its window, so a detached list keeps no adapter
 * attached.
 */
package com.alvaza.scporiginalvoice.donate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView unloads its adapter when it gets detached from its window.
 */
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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true as removeAndRecycleExistingViews also recycles the current item views as
        // the adapter is removed.
        swapAdapter(null, true);
    }
}
