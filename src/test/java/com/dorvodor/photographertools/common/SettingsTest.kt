package com.dorvodor.photographertools.common

import android.app.Activity
import android.preference.EditTextPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun ephemerisTemperatureOutOfRangeIsRejected() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fragment = EphemerisSettingsFragment()
        activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val temperature = fragment.findPreference("temperature") as EditTextPreference
        assertEquals("11.0", temperature.text)
        assertFalse(temperature.onPreferenceChangeListener.onPreferenceChange(temperature, "150"))
        assertEquals("Out of range. Enter a value between -100 and 100.", ShadowToast.getTextOfLatestToast())
        assertEquals("11.0", temperature.summary)
        assertTrue(temperature.onPreferenceChangeListener.onPreferenceChange(temperature, "-5"))
        assertEquals("-5", temperature.summary)
    }
}
