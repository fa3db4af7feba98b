/*
 * Static tracking methods whose empty bodies ignore every argument, including the Context, and
 * return nothing.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;

/**
 * STAND-IN for the analytics service, which this build can't have: it records and sends nothing.
 */
public final class Analytics
{
    private Analytics()
    {
    }

    public static void trackEvent(String category, String action, String label)
    {
    }

    public static void trackScreen(Context context, String screenName)
    {
    }
}
