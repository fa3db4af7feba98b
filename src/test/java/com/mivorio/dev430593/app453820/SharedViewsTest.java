/*
 * Checks two views together on one list: ColumnGridLayoutManager, which sets its column count from
 * the list's width, and DetachingRecyclerView, which drops its adapter once removed from its
 * parent. The list is measured and laid out at a fixed size inside a plain activity.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest
{
    /**
     * Has no items, so nothing is bound during layout; it only gives the list an adapter that
     * removal can then drop.
     */
    private static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
        }

        @Override
        public int getItemCount()
        {
            return 0;
        }
    }

    @Test
    public void gridPicksTheColumnCountClosestToTheTargetWidthAndDetachingDropsTheAdapter()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // The 2 is the requested column count; the worked width is in the comment on the list's
        // size.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        list.setAdapter(new EmptyAdapter());
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The target grid width is 960dp (960 px at mdpi); 2 requested columns aim at 480 px each.
        // 2880 px wide: 6 columns of 480 fit exactly.
        root.addView(list, new FrameLayout.LayoutParams(2880, 100));
        // Measuring and laying out at exactly 2880 by 100 gives the list its width before the grid
        // manager is attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(2880, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2880, 100);
        // Called by hand once the list is laid out at 2880 px, and the span count is read right
        // after it.
        grid.onAttachedToWindow(list);
        assertEquals(6, grid.getSpanCount());

        // Removing the list from its parent detaches it from the window, and the test expects the
        // adapter to be gone after that.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
