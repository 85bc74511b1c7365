/*
 * Builds the ephemeris settings screen from its XML resource, binding several list preferences and
 * two numeric text fields. Temperature and air pressure edits go through validators that accept a
 * value only when GeoConstants reports it as in range. Otherwise they show a toast naming the
 * allowed bounds and reject the edit.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceFragment
import com.planitphoto.photo.StringUtils
import constants.GeoConstants
import text.StringFormatter
import app.time.ToastHelper

class EphemerisSettingsFragment : PreferenceFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captured once so both validator lambdas use the same Activity reference.
        val activity = activity

        addPreferencesFromResource(R.xml.settings_ephemeris)

        PreferenceBinder.initListPreference(this, "numberOfFractionDigits")
        PreferenceBinder.initListPreference(this, "extendedCelestialLines2")
        PreferenceBinder.initListPreference(this, "riseSetDirections")
        PreferenceBinder.bindListSummary(this, "darkSkyLayerTransparency")

        PreferenceBinder.setEditTextValueWithCallback(this, "temperature", { validateTemperature(activity, it) }, 11.0)
        PreferenceBinder.setEditTextValueWithCallback(this, "airPressure", { validateAirPressure(activity, it) }, 1013.25)

        PreferenceBinder.initListPreference(this, "astronomicalLimit2")
    }

    /**
     * Returns true only for a non-null value whose parsed number GeoConstants accepts. A null
     * value returns false with no toast. The bounds shown in the toast are fixed text here and are
     * not read from GeoConstants.
     */
    private fun validateTemperature(activity: Activity?, newValue: Any?): Boolean {
        if (newValue != null) {
            val str = newValue.toString()
            val temperature = StringUtils.parseDouble(str)

            if (GeoConstants.isTemperatureInRange(temperature)) {
                return true
            } else {
                // activity!! throws if the fragment has no activity when the value is rejected.
                val errorMessage = activity!!.getString(StringRes.error_out_of_range)
                ToastHelper.showToast(activity, StringFormatter.format(errorMessage, "-100", "100"))
            }
        }

        return false
    }

    /**
     * Follows the same flow as validateTemperature, with 800 and 1200 as the bounds in the
     * message.
     */
    private fun validateAirPressure(activity: Activity?, newValue: Any?): Boolean {
        if (newValue != null) {
            val str = newValue.toString()
            val pressure = StringUtils.parseDouble(str)

            if (GeoConstants.isPressureInRange(pressure)) {
                return true
            } else {
                val errorMessage = activity!!.getString(StringRes.error_out_of_range)
                ToastHelper.showToast(
                    activity,
                    StringFormatter.format(errorMessage, "800", "1200")
                )
            }
        }

        return false
    }
}
