package com.mivorio.dev430593.app453820;

/**
 * The styleable attribute arrays that the custom views read, taken from the generated R class.
 */
public final class AppAttrIds
{
    public static final class Styleable
    {
        /** Index 0 is the drawable painted in the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
