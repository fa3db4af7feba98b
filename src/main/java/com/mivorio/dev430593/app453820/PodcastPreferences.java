/*
 * Activity that shows the podcast preferences fragment under a toolbar with an up button, and
 * offers a static lookup of the default play mode. onCreate inflates the layout, puts the fragment
 * in its content container, then installs the toolbar as the action bar before styling that bar;
 * pressing up just finishes the activity.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the name stored under DEFAULT_PLAY_MODE in the default shared preferences, using
     * STREAM when the key is absent; the stored string must match a PlayMode constant name,
     * because valueOf throws otherwise.
     */
    public static PlayMode getDefaultPlayMode(Context ctx){
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if(prefs != null){
            mode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The action bar is replaced only when the layout provides a toolbar; getSupportActionBar
        // may then still return null, which the check below covers.
        if(toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        if(ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        if(id == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();

        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop(){
        super.onStop();

        AdLoader.stop(this);
    }
}
