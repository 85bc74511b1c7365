/*
 * Builds the camera settings screen and keeps it in step with the sensor values held by
 * ElevationSamples. Manual edits of sensor width, height and size are parsed and written to
 * ElevationSamples. Picking a camera writes any looked-up dimensions into the edit fields and
 * locks them. Both paths end in updateDerivedSummaries, which reads ElevationSamples back to
 * refresh the diffraction and adjusted circle-of-confusion summaries.
 */
package com.dorvodor.photographertools.common

import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import com.planitphoto.photo.StringUtils
import camera.ElevationSamples

class CameraPrefFragment : PreferenceFragment() {
    /**
     * Each listener parses the entry, shows it as the summary, stores it in ElevationSamples and
     * refreshes the derived summaries. onCreate calls this after the PreferenceBinder calls, so
     * these listeners replace any that those calls put on sensorWidth and sensorHeight.
     */
    fun setupSensorPreferences() {
        findPreference("sensorWidth")?.setOnPreferenceChangeListener { p, any ->
            val sensorWidth = if (any != null && !any.toString().isBlank()) {
                // Entering "36" stores 36.0 and shows "36.0". If parsing yields NaN, the listener
                // returns false, which makes Android reject the change and keep the old text.
                StringUtils.parseDouble(any.toString()).takeUnless { it.isNaN() } ?: return@setOnPreferenceChangeListener false
            } else {
                ElevationSamples.getSensorWidth()
            }
            p.setSummary(sensorWidth.toString())
            ElevationSamples.setSensorWidth(sensorWidth)
            updateDerivedSummaries()
            true
        }
        findPreference("sensorHeight")?.setOnPreferenceChangeListener { p, any ->
            val sensorHeight = if (any != null && !any.toString().trim().isEmpty()) {
                StringUtils.parseDouble(any.toString()).takeUnless { it.isNaN() } ?: return@setOnPreferenceChangeListener false
            } else {
                ElevationSamples.getSensorHeight()
            }
            p.setSummary(sensorHeight.toString())
            ElevationSamples.setSensorHeight(sensorHeight)
            updateDerivedSummaries()
            true
        }
        findPreference("sensorSize")?.let {
            it.setOnPreferenceChangeListener { p, any ->
                val sensorSize = if (any != null && !any.toString().trim().isEmpty()) {
                    StringUtils.parseDouble(any.toString()).takeUnless { it.isNaN() } ?: return@setOnPreferenceChangeListener false
                } else {
                    ElevationSamples.getSensorSize()
                }
                p.setSummary(sensorSize.toString())
                ElevationSamples.setSensorSize(sensorSize)
                updateDerivedSummaries()
                true
            }
            it.setSummary(ElevationSamples.getSensorSize().toString())
        }
        updateDerivedSummaries()
    }

    /**
     * Reads the values back from ElevationSamples, so it must run after the setters to show fresh
     * numbers. The adjusted circle of confusion comes from the current sensor size and is shown to
     * 4 decimals.
     */
    fun updateDerivedSummaries() {
        val fValue = ElevationSamples.getDiffraction()
        findPreference("diffraction")?.let {
            it.setSummary(StringUtils.formatNumber(fValue))
        }

        val circleVal = ElevationSamples.getAdjustedCircleOfConfusion(ElevationSamples.getSensorSize())
        findPreference("adjustedCircleOfConfusion")?.let {
            it.setSummary(StringUtils.formatDecimal(circleVal, 4))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.settings_camera)

        val cameraPref = findPreference("camera")
        val sensorWidtDim = findPreference("sensorWidth")
        val sensorHeightDim = findPreference("sensorHeight")
        val circleOfConfuDim = findPreference("circleOfConfusion")

        cameraPref?.let {
            it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, v ->
                val cameraVal = "" + v
                updateCameraSummaries(cameraVal, preference!!, sensorWidtDim, sensorHeightDim, circleOfConfuDim)
                true
            }

            // Runs once at startup with the saved camera, so the labels and locked fields match
            // before any change.
            updateCameraSummaries((it as ListPreference).value, it, sensorWidtDim, sensorHeightDim, circleOfConfuDim)
        }

        PreferenceBinder.bindListSummary(this, "stop")
        PreferenceBinder.bindListSummary(this, "minAperture")
        PreferenceBinder.bindListSummary(this, "minISO")
        PreferenceBinder.bindListSummary(this, "maxISO")
        PreferenceBinder.initEditTextPreference(this, "sensorWidth")
        PreferenceBinder.initEditTextPreference(this, "sensorHeight")
        PreferenceBinder.initEditTextPreference(this, "circleOfConfusion")
        PreferenceBinder.initEditTextPreference(this, "adjustedCircleOfConfusion")

        setupSensorPreferences()

        // Outside pro mode, minISO and maxISO are removed from categoryCamera after their
        // summaries were already bound above.
        if (!MainActivity.shared.isProVersion) {
            val categoryPref = findPreference("categoryCamera")
            val cPref = findPreference("minISO")
            val cPref2 = findPreference("maxISO")
            (categoryPref as PreferenceGroup).let {
                it.removePreference(cPref)
                it.removePreference(cPref2)
            }
        }
    }

    /**
     * Shows the label whose entry value equals cameraVal. If none matches, the summary is left as
     * it was; with no entry values, the raw id is shown.
     */
    private fun updateCameraSummaries(cameraVal: String, preference: Preference, sensorWidtDim: Preference?, sensorHeightDim: Preference?, circleOfConfuDim: Preference?) {
        (preference as ListPreference).let {
            val ids = it.entryValues
            val labels = it.entries
            if (ids != null) {
                for (i in ids.indices) {
                    if (ids[i] == cameraVal) {
                        labels?.let { labels ->
                            it.setSummary(labels[i])
                        }
                        break
                    }
                }
            } else {
                it.setSummary(cameraVal)
            }
        }

        // A width known for this camera is written into the field and the field is disabled; an
        // unknown one only re-enables it and keeps its text. Height and circle of confusion follow
        // the same rule, and the casts require these keys to be EditTextPreferences.
        val width = ElevationSamples.findSensorWidth(cameraVal)
        sensorWidtDim?.let {
            if (width != null) {
                it.setSummary(width)
                (it as EditTextPreference).let { pref ->
                    pref.setText(width)
                    // setText stores the text without calling the change listener, so this path
                    // does not reach ElevationSamples.setSensorWidth.
                    pref.setEnabled(false)
                }
            } else {
                it.isEnabled = true
            }
        }

        val height = ElevationSamples.findSensorHeight(cameraVal)
        sensorHeightDim?.let {
            if (height != null) {
                it.setSummary(height)
                (it as EditTextPreference).let { pref ->
                    pref.setText(height)
                    pref.setEnabled(false)
                }
            } else {
                it.isEnabled = true
            }
        }

        val circleOfConfusion = ElevationSamples.findCircleOfConfusion(cameraVal)
        circleOfConfuDim?.let {
            if (circleOfConfusion != null) {
                it.setSummary(circleOfConfusion)
                (it as EditTextPreference).let { pref ->
                    pref.setText(circleOfConfusion)
                    pref.setEnabled(false)
                }
            } else {
                it.isEnabled = true
            }
        }

        updateDerivedSummaries()
    }
}
