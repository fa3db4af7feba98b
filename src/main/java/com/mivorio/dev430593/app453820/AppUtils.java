/*
 * Resolves a podcast's id and display name from the string array R.array.podcast_classes. An id is
 * a position in that array, found by comparing class names, and a name is the manifest label of
 * the activity at that position, read through the PackageManager. Every call reads the array again
 * and nothing is cached, so results follow the current resources of whatever Context is passed.
 */
package com.mivorio.dev430593.app453820;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The podcasts of the app by number: a podcast's id is the index of its list screen in
 * R.array.podcast_classes (the launcher's list), and its name is that screen's label in the
 * manifest.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    /**
     * The id of the podcast whose list screen is className, -1 when the launcher doesn't list it.
     */
    public static int getActivityIndex(Context context, String className)
    {
        // indexOf compares with equals, so className must be the fully qualified name exactly as
        // the array stores it. When the array holds duplicate entries, the first position wins.
        return Arrays.asList(context.getResources().getStringArray(R.array.podcast_classes)).indexOf(className);
    }

    /**
     * The id of the podcast that the given screen belongs to (see getActivityIndex).
     */
    public static int getPodcastId(Context context)
    {
        // getClass() gives the runtime class, so a subclass of a listed screen gets -1 unless that
        // subclass is listed too; an Application or service context likewise gets -1 unless its
        // own class is in the array.
        return getActivityIndex(context, context.getClass().getName());
    }

    /**
     * The name of the podcast with the given id, or the app's name for an id that names none.
     */
    public static String getAppName(Context context, int id)
    {
        String[] classes = context.getResources().getStringArray(R.array.podcast_classes);
        // Bounds-checks the id so that -1 from getActivityIndex, or an id past the array's end,
        // goes straight to the app name instead of throwing.
        if (id >= 0 && id < classes.length)
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                return pm.getActivityInfo(new ComponentName(context, classes[id]), 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not declared in the manifest: fall back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}
