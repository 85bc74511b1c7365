/*
 * Checks the compare-elevations dialog against a local elevation server reached over HTTP. A
 * script starts the server, a system property points the app at it, and the network is marked
 * online. Opening the menu item then shows a dialog filled asynchronously, which the test polls
 * for. Tapping rows switches the static provider index and service on the shared MainActivity base
 * and persists the choice. The test restores that static state before it ends.
 */
package com.dorvodor.photographertoolsall

import android.os.Looper
import android.preference.PreferenceManager
import com.dorvodor.photographertools.common.elevation.GoogleElevation
import com.dorvodor.photographertools.common.elevation.GoogleElevationProvider
import com.dorvodor.photographertools.common.elevation.GpxzElevation
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import settings.AppSettings
import com.dorvodor.photographertools.common.MainActivity as Base

/**
 * J27: the compare-providers dialog lists each provider's height of a point (from the stand-in
 * elevation server) and a tap on a row makes that provider the current one.
 */
@RunWith(RobolectricTestRunner::class)
class CompareElevationsTest {
    @Test
    fun theDialogListsTheProvidersAndATapSwitchesTheService() {
        // waitFor blocks until the start script exits, so the server is expected to be listening
        // before any lookup runs.
        ProcessBuilder("stubs/elevation/start.sh").inheritIO().start().waitFor()
        System.setProperty("elevation.server", "http://localhost:8090")
        val app = RuntimeEnvironment.getApplication()
        val network = app.getSystemService(android.net.ConnectivityManager::class.java)
        // The active network gets the internet capability, so the app's connectivity check sees
        // the device as online.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Only Google gets a key here, so Bing and GPXZ have none; the test expects
        // error_key_required in Bing's row.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("googleMapsKey", "key").commit()
        val activity = EditionStart.start()
        // The dialog present before the click is kept, so the loop below can tell when a new
        // dialog has replaced it.
        val before = ShadowAlertDialog.getLatestAlertDialog()

        // The scene's heights, from the main screen's menu.
        AppSettings.setSceneLocation(GeoPoint(45.5, 4.5))
        shadowOf(activity).clickMenuItem(R.id.action_compare_elevations)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Polls for up to 200 × 50 ms = 10 s, idling the main looper each round so results posted
        // from background threads reach the dialog.
        for (i in 0 until 200) {
            if (dialog !== before) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowAlertDialog.getLatestAlertDialog()
        }
        // Google, Bing (no key), the app's own service, IGN (the point is in France), GPXZ (no key).
        val rows = dialog.listView.adapter
        assertEquals(5, rows.count)
        assertEquals(activity.getString(R.string.error_key_required), (rows.getItem(1) as Map<*, *>)["value"])
        assertTrue("${(rows.getItem(2) as Map<*, *>)["value"]}".startsWith("1"))

        shadowOf(dialog).clickOnItem(0)
        assertEquals(0, Base.getElevationProvider())
        assertTrue(Base.getElevationService() is GoogleElevation)
        // The choice is stored as the string "0", not an int, under elevationServiceProvider2.
        assertEquals("0", activity.defaultPreferences.getString("elevationServiceProvider2", null))
        // the last row, after IGN's, is GPXZ's
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpxzMapsKey", "key").commit()
        shadowOf(dialog).clickOnItem(4)
        assertTrue(Base.getElevationService() is GpxzElevation)
        // Provider, service and scene are static, so they are reset to provider 2, a
        // GoogleElevationProvider and no scene for later tests.
        Base.setElevationProvider(2)
        Base.setElevationService(GoogleElevationProvider())
        AppSettings.setSceneLocation(null)
    }
}
