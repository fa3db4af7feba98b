/*
 * Every call returns at once; showInterstitial runs next synchronously on the calling thread.
 */
package com.mivorio.dev430593.app453820;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which this build can't have: it shows no ad. The banner spot stays
 * empty, an interstitial goes straight on to what was to follow it, and the life-cycle calls do
 * nothing.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    /**
     * Would fill the banner layout; shows no ad.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    /**
     * Would show an interstitial first; starts what follows at once.
     */
    public static void showInterstitial(Activity activity, IntentLauncher next)
    {
        next.run();
    }

    public static void resume()
    {
    }

    public static void stop(Activity activity)
    {
    }
}
