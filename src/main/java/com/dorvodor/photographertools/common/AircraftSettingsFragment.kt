package com.dorvodor.photographertools.common

import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup

class AircraftSettingsFragment : PreferenceFragment() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(XmlRes.settings_aircraft)

        // This only works after the XML is inflated. "airplane" must be a PreferenceGroup there,
        // or the cast throws.
        val prefs = findPreference("airplane") as PreferenceGroup
        AirplaneServicePrefs.setupPreferences(this, prefs)
    }
}
