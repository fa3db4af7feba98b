/*
 * Preference screen built from the podcast_prefs XML resource that keeps each list preference's
 * summary showing its chosen entry. The play-mode summary is filled in on every resume, and later
 * changes reach onSharedPreferenceChanged through a listener registered in onResume and removed in
 * onPause, so summaries update only while the fragment is visible.
 */
package com.mivorio.dev430593.app453820;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Podcast Player Preferences. List preferences show their current entry as summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey){
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceHelper.setup(this);
        // The DEFAULT_PLAY_MODE key must belong to a ListPreference in the resource, or this cast
        // fails.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause(){
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPreferences != null){
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        Preference preference = findPreference(key);
        // Keys that are not list preferences, or whose preference is not on this screen so
        // findPreference gives null, leave every summary untouched.
        if(preference instanceof ListPreference){
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
