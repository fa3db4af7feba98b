package com.mivorio.dev430593.app453820;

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

    /**
     * Removes the adapter when detached from the window, so that the adapter
     * no longer holds references to this RecyclerView.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current item views. After reattaching, the
        // adapter has to be set again.
        swapAdapter(null, true);
    }
}
