/*
 * Static helpers that read a boolean, a dimension, a theme attribute and a color from a Context's
 * resources and theme, and lay a theme overlay over a Context.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a nonzero size.
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }

    /**
     * The resource that a theme attribute points to (e.g. R.attr.toolbar_theme gives the toolbar's
     * theme overlay), 0 when the theme doesn't set it.
     */
    public static int resolveAttribute(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // gives the final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // resourceId is 0 when the attribute holds a literal, such as a color value, rather than a
        // resource.
        return value.resourceId;
    }

    /**
     * The context with the given theme (overlay) laid over its own.
     */
    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the context's theme.
     */
    public static int getTextColor(Context context)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try
        {
            // Black when the theme sets no textColorPrimary. A color state list gives its default
            // color.
            return a.getColor(0, Color.BLACK);
        }
        finally
        {
            a.recycle();
        }
    }
}
