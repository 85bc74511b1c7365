package com.dorvodor.photographertools.common

import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup

class AircraftSettingsFragment : PreferenceFragment() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(XmlRes.settings_aircraft)

        // This only works after the XML is inflated. "airplane" must be a PreferenceGroup there,
        // or the cast throws. Its parent, the screen, is the group it is removed from for
        // non-promoters.
        val prefs = findPreference("airplane") as PreferenceGroup
        PreferenceBinder.setupAircraftPreferences(this, preferenceScreen)
    }
}
