/*
 * Template for the app's screens: subclasses supply the layout, toolbar and up-navigation choices
 * through abstract hooks, and this class calls them in a fixed order. onCreate lays out the
 * screen, installs the toolbar and turns the up arrow on or off. onPostCreate reads the theme
 * colors, tints the status bar, hands the colors over and schedules the delayed ad load, which
 * onDestroy cancels. Up navigation goes through findParent, which picks the first declared screen
 * from the subclass's list of names.
 */
package com.mivorio.dev430593.app453820;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every podcast screen. onCreate lays out the screen through the hook setContentView()
 * and sets up its toolbar; once the screen's own onCreate is through, onToolbarSwatchReady gets
 * the toolbar's colors. Up (home) goes back to the list for a detail screen, and otherwise to the
 * first screen of getParentClassNamesArray() that the app has.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Time after which onDelayedAdLoad runs, once the screen has come up.
     */
    static final long AD_LOAD_DELAY_MILLIS = 1000;

    protected Toolbar toolbar;
    /**
     * Created with the activity, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout (one of the setContentView(int) overloads).
     */
    protected abstract void setContentView();

    /**
     * Whether the layout's toolbar (R.id.toolbar) serves as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen (an episode) goes up by closing, back to the list that opened it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether up navigation is offered; the screens ask their ParentChecker.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens that up navigation may go to, the first one the app has wins.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the status bar takes the toolbar's color.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's background and text colors, -1 for one that is unknown.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar in it.
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // Null when there is neither an installed toolbar nor a theme action bar; no up arrow is
        // set then.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            boolean up = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    /**
     * Runs after the screen's onCreate, so the views it inflated late (a ViewStub) are there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // colorPrimary is read from the current theme, with -1 for a missing value, and the
        // TypedArray is recycled as soon as the color is out.
        TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, -1);
        a.recycle();
        int textColor = -1;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        // Zero means the theme has no toolbar_theme, so the text color stays -1.
        if (toolbarTheme != 0)
            textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(color);
        onToolbarSwatchReady(color, textColor);
        // Posted from onPostCreate, so the ad load waits one second after the screen's own
        // onCreate is through.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The screen name is the type and title joined by a colon and a space, sent on every
        // start, including returns from other screens.
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy()
    {
        // Removing the pending callback keeps onDelayedAdLoad from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Called a moment after the screen came up; the screens load their ad layout again here.
     */
    public void onDelayedAdLoad()
    {
    }

    public void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu) once they have inflated their menu: the menu is
     * shown when show is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        // Both the superclass result and show must be true for the menu to appear.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // A detail screen only finishes, which returns to the list beneath it; any other
            // screen first starts its parent.
            if (!isDetailActivity())
            {
                Intent intent = new Intent().setComponent(findParent(this));
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the parent forward and
                // drops the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first screen of activity.getParentClassNamesArray() that the manifest declares, other
     * than the activity itself; null when there is none.
     */
    static ComponentName findParent(MivorioActivity activity)
    {
        String[] names = activity.getParentClassNamesArray();
        if (names == null)
            return null;
        PackageManager pm = activity.getPackageManager();
        for (String name : names)
        {
            // Skipping the activity's own class keeps up navigation from restarting the same
            // screen.
            if (name.equals(activity.getClass().getName()))
                continue;
            ComponentName component = new ComponentName(activity, name);
            try
            {
                // getActivityInfo throws NameNotFoundException for a class the manifest doesn't
                // declare, which moves the loop on to the next name.
                pm.getActivityInfo(component, 0);
                return component;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not in this app: try the next one
            }
        }
        return null;
    }

    /**
     * Tells the screens whether up navigation has somewhere to go. One instance is shared by all
     * screens of a kind.
     */
    public static class ParentChecker
    {
        /**
         * True when the activity is a podcast screen that one of its parent screens can be reached
         * from. style is the look the screens ask for ("material"); this app has the one look, so
         * the parent's class names alone decide.
         */
        public boolean isReachable(Activity activity, String style)
        {
            // The style argument is not used, and an activity that is not a MivorioActivity is
            // never reachable.
            return activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
        }
    }
}
