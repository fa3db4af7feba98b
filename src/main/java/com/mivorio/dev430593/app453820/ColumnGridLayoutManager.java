package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView.LayoutManager which automatically updates number of columns to provide a roughly
 * square grid layout when the RecyclerView is attached to the window.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removes itself before changing the span count, so each registration recomputes at
            // most once and a later layout pass does not trigger it again. Versions before Jelly
            // Bean only offer the deprecated removal method.
            @SuppressWarnings("deprecation") final ViewTreeObserver observer = this.recyclerView.getViewTreeObserver();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                observer.removeGlobalOnLayoutListener(this);
            }
            else
            {
                observer.removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }

    /**
     * The span count last passed to setSpanCount(). When not attached to the
     * window, this might not be the actual span count used.
     */
    protected int requestedSpanCount;

    /**
     * Weak reference to the RecyclerView this layout manager is attached to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Creates a ColumnGridLayoutManager with the given context and requested span count.
     * @param context the context
     * @param spanCount the requested span count
     */
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Computes the span count to use, given the requested span count passed into setSpanCount().
     * @param requestedSpanCount the requested span count
     * @return The closest approximate number of columns to requestedSpanCount that will provide a
     * square grid.
     */
    protected final int computeSpanCount(int requestedSpanCount)
    {
        RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null)
        {
            return requestedSpanCount;
        }

        if (recyclerView.getWidth() == 0)
        {
            // A width of 0 means the view has not been laid out yet. This defers the calculation
            // to the listener, which calls back here once a real width exists.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));

            return requestedSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.useAdaptiveColumns(context) == true)
        {
            int width = recyclerView.getWidth();
            // Target width of one column. For example, a target grid width of 1200 with 3
            // requested columns gives targetWidth = 400.
            int targetWidth = ThemeUtils.getTargetGridWidth(context) / requestedSpanCount;

            int bestSpanCount = requestedSpanCount;
            int bestGap = Integer.MAX_VALUE;
            int lastGap = Integer.MAX_VALUE;

            // Tries the requested count and up to 8 more, keeping the count whose column width is
            // closest to targetWidth. The result is never fewer columns than requested. GridLayoutManager
            // rejects span counts below 1, so the division is by at least 1. For example, width
            // 1080 and targetWidth = 400: 3 columns gives a gap of 40 and 4 columns a gap of 130, which is
            // larger, so the loop stops and returns 3.
            for (int i = 0, n = i + 9;
                    i < n;
                    i++)
            {
                int spanCount = requestedSpanCount + i;
                int gap = Math.abs(width / spanCount - targetWidth);

                // The comparison is strict, so on a tie the smaller column count wins.
                if (gap < bestGap)
                {
                    bestSpanCount = spanCount;
                    bestGap = gap;
                }
                else if (gap > lastGap)
                {
                    // The gap has started growing, so wider counts cannot get closer.
                    break;
                }

                lastGap = gap;
            }

            return bestSpanCount;
        }

        recyclerView.getWidth();

        return requestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        // Held weakly so the layout manager does not keep a detached view in memory.
        this.recyclerViewRef = new WeakReference<>(view);

        super.setSpanCount(this.computeSpanCount(this.requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        // While detached, computeSpanCount returns the requested count unchanged.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        this.requestedSpanCount = spanCount;
    }
}
