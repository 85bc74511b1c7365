package com.dorvodor.photographertools.common

import android.app.Activity
import android.preference.EditTextPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.planitphoto.photo.entity.Marker
import data.DataManager
import ephemeris.geo.LatLng2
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

    /** The general page's Backup and Restore rows: a marker added after the backup is gone after the restore. */
    @Test
    fun backupAndRestoreRoundTrip() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DataManager.open(activity)
        try {
            DataManager.addMarker(Marker().setLocation(46.5, 7.5).setName("kept"))
            assertTrue(DataManager.getBackupPath(activity) != null)
            DataManager.addMarker(Marker().setLocation(47.5, 8.5).setName("later"))

            DataManager.restoreBackup(activity)
            assertTrue(DataManager.hasMarkerAt(LatLng2.of(46.5, 7.5)))
            assertFalse(DataManager.hasMarkerAt(LatLng2.of(47.5, 8.5)))
        } finally {
            DataManager.close()
        }
    }
}
