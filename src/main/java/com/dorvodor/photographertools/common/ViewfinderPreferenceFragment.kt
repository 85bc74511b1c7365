/*
 * Builds the viewfinder settings screen from R.xml.settings_viewfinder and prepares its list and
 * multi-select preferences through PreferenceBinder.
 */
package com.dorvodor.photographertools.common

import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup

class ViewfinderPreferenceFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val base = activity
        addPreferencesFromResource(R.xml.settings_viewfinder)

        // initListPreference skips each key that is missing from the XML or that is not a
        // ListPreference.
        PreferenceBinder.initListPreference(this, "gridLinesViewFinder")
        PreferenceBinder.initListPreference(this, "sensorRatio")
        PreferenceBinder.initListPreference(this, "starMagnitude")
        PreferenceBinder.initListPreference(this, "starTrailMagnitude")
        PreferenceBinder.initListPreference(this, "showMarkerNames2")
        PreferenceBinder.initListPreference(this, "furthestDistance")
        PreferenceBinder.initListPreference(this, "furthestDistanceMarkers")

        PreferenceBinder.setMultiSelectValues(this, "focalLengthGuides", base.getString(R.string.pref_hint_none))
        // When MainActivity.displayEnabled() is false, showMarkersFromServer is removed. This
        // needs a PreferenceGroup keyed viewfinder in the XML, or the cast fails.
        if (!MainActivity.displayEnabled()) {
            (findPreference("viewfinder") as PreferenceGroup).removePreference(findPreference("showMarkersFromServer"))
        }
    }
}
