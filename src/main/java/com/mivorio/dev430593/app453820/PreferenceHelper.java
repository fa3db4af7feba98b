/*
 * Walks a preference screen and its nested groups depth first, setting each list preference's
 * summary to the entry currently chosen.
 */
package com.mivorio.dev430593.app453820;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Prepares a preferences screen once its preferences are loaded: each list preference shows its
 * current entry as summary.
 */
public final class PreferenceHelper
{
    private PreferenceHelper()
    {
    }

    public static void setup(PreferenceFragmentCompat fragment)
    {
        // A fragment with no screen yet gives null, which showEntries ignores, so call this after
        // the preferences are added.
        showEntries(fragment.getPreferenceScreen());
    }

    private static void showEntries(PreferenceGroup group)
    {
        if (group == null)
            return;
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference preference = group.getPreference(i);
            if (preference instanceof ListPreference)
                preference.setSummary(((ListPreference) preference).getEntry());
            else if (preference instanceof PreferenceGroup)
                showEntries((PreferenceGroup) preference);
        }
    }
}
