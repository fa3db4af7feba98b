package com.mivorio.dev430593.app453820;

import android.content.Context;

/**
 * Reads theme and layout settings from the resources.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Whether grids pick their column count from the width available (see ColumnGridLayoutManager).
     */
    public static boolean useAdaptiveColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width in pixels that the requested number of grid columns should share.
     */
    public static int getTargetGridWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
