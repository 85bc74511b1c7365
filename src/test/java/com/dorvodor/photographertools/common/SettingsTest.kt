/*
 * Drives the preference screen through Robolectric: open builds PrefActivity for a category number
 * and returns the PreferenceFragment it shows, and each test then reads or clicks preferences by
 * key. Category 0 lists the pages. A click on a listed page starts PrefActivity again for that
 * page's number, and the tests follow it by reading the started intent. Whether the ephemeris
 * purchase is recorded changes what the list offers, so setUp clears it and the test that records
 * it clears it again at its end.
 */
package com.dorvodor.photographertools.common

import android.content.Intent
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.planitphoto.photo.StringUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen (the drawer's Settings row starts PrefActivity with "Category" 0). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() {
        // Purchases persist in the application across tests, so each test starts as a user without
        // the ephemeris purchase.
        purchase.PreferenceStore.clearPurchase(RuntimeEnvironment.getApplication(), "ephemeris")
    }

    private fun open(category: Int): Pair<PrefActivity, PreferenceFragment> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PrefActivity::class.java).putExtra("Category", category)
        val activity = Robolectric.buildActivity(PrefActivity::class.java, intent).setup().get()
        // The fragment is looked up in the activity's content container; the cast throws if the
        // page shows anything other than a PreferenceFragment.
        return activity to activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    @Test
    fun eachPageInflatesAndTheListOpensItsPages() {
        val (list, categories) = open(0)
        // Without the pro version the ephemeris and viewfinder pages are not offered.
        assertNull(categories.findPreference("categoryEphemeris"))
        val general = categories.findPreference("categoryGeneral")
        general.onPreferenceClickListener.onPreferenceClick(general)
        // The click does not show the page in place: it starts PrefActivity for a result, and the
        // test checks the request code and "Category" extra of that pending start.
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(1003, started.requestCode)
        assertEquals(1, started.intent.getIntExtra("Category", 0))

        // Each pair is a category number and a key that its page holds; category 3 is not among
        // them.
        for ((category, key) in listOf(1 to "language", 2 to "mapProvider3", 4 to "subjectHeight", 5 to "multipleRows", 6 to "numberOfFractionDigits",
                7 to "gridLinesViewFinder", 8 to "sensorWidth")) {
            assertNotNull("page $category", open(category).second.findPreference(key))
        }
        // Every page's defaults, the services page with its provider pages among them.
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.settings_services, true)
    }

    @Test
    fun theViewfinderPageIsOfferedFromTheDrawersSettingsOnceTheEphemerisIsBought() {
        fun categories(): PreferenceFragment {
            val main = com.dorvodor.photographertoolsall.EditionStart.start()
            main.drawerController!!.drawer!!.B(101L, true)
            // The category comes from the intent the drawer row started; -1 is read if that intent
            // has no "Category" extra.
            return open(shadowOf(main).nextStartedActivityForResult.intent.getIntExtra("Category", -1)).second
        }
        assertNull(categories().findPreference("categoryViewfinder"))
        // bought earlier on this device: the start reads the purchase record
        purchase.ElevationProfile(RuntimeEnvironment.getApplication()).recordPurchase("ephemeris")
        // The list is opened again after the purchase is recorded, so it is rebuilt from the new
        // record.
        val bought = categories()
        val viewfinder = bought.findPreference("categoryViewfinder")
        viewfinder.onPreferenceClickListener.onPreferenceClick(viewfinder)
        val page = shadowOf(bought.activity).nextStartedActivityForResult.intent.getIntExtra("Category", -1)
        assertNotNull(open(page).second.findPreference("gridLinesViewFinder"))
        purchase.PreferenceStore.clearPurchase(RuntimeEnvironment.getApplication(), "ephemeris")
    }

    @Test
    fun aSettingIsStoredAndReadBack() {
        val general = open(1).second
        val unit = general.findPreference("unit") as CheckBoxPreference
        // The listener is called directly, so its answer must accept the change, and isChecked is
        // then set by hand to store the value.
        assertTrue(unit.onPreferenceChangeListener.onPreferenceChange(unit, true))
        unit.isChecked = true
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertTrue(preferences.getBoolean("unit", false))
        // The listener also switched the app's static unit setting, which the last line turns back
        // off so later tests start with non-imperial units.
        assertTrue(StringUtils.isImperial())
        // A freshly opened page reads the stored value back into its checkbox.
        assertTrue((open(1).second.findPreference("unit") as CheckBoxPreference).isChecked)
        StringUtils.setImperialUnits(false)
    }

    @Test
    fun theHintsShowAgainAfterTheReset() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // commit writes synchronously, so the page opened next sees both values.
        preferences.edit().putBoolean("hintsOfflineMap", true).putBoolean("unit", true).commit()
        val general = open(1).second
        val reset = general.findPreference("coachReset")
        reset.onPreferenceClickListener.onPreferenceClick(reset)
        // The reset removes the hint key but leaves the unrelated setting stored.
        assertTrue(!preferences.contains("hintsOfflineMap") && preferences.getBoolean("unit", false))
    }
}
