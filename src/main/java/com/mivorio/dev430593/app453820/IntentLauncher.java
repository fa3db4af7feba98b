/*
 * Wraps an activity start in a Runnable, so code that takes a Runnable can start the activity
 * later with the context and intent it was given.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.content.Intent;

/**
 * Starts one activity when run; handed to AdLoader.showInterstitial, which runs it once the
 * interstitial is over.
 */
public class IntentLauncher implements Runnable
{
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent)
    {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        context.startActivity(intent);
    }
}
