/*
 * Runs each elevation provider class against the local server started by the script and checks the
 * heights it reads back. It also checks Google's reported resolution, IGN's answer outside its
 * coverage, and Google without a key. setUp restarts the server, points the app at it, gives the
 * network internet, sets a key for each keyed service and starts the main screen, so every
 * provider finds what it needs. Expected heights follow the server formula: 1.0 km at (45.5, 4.5)
 * and 0.358 km at (45.11, 4.21).
 */
package com.dorvodor.photographertools.common.elevation

import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Each provider's request and reply against the stand-in elevation server, whose tile gives
 * 100 + 1200 (lat - 45) + 600 (lng - 4) metres.
 */
@RunWith(RobolectricTestRunner::class)
class ElevationProvidersTest {
    private val points = arrayOf(GeoPoint(45.5, 4.5), GeoPoint(45.11, 4.21))

    @Before
    fun setUp() {
        ProcessBuilder("stubs/elevation/start.sh").inheritIO().start().waitFor()
        System.setProperty("elevation.server", "http://localhost:8090")
        val network = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        Shadows.shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { Shadows.shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        MainActivity.shared.googleApiKey = "key"
        MainActivity.shared.gpxzApiKey = "key"
        MainActivity.bingKey = "key"
        MainActivity.shared.upgradeHelper = GoogleElevationProvider()
        EditionStart.start()
    }

    @Test
    fun eachProviderReadsTheHeightsInKm() {
        for (provider in listOf(GoogleElevation(), BingElevationService(), GpxzElevation(), IgnElevation(), GoogleElevationProvider())) {
            val result = provider.fetchElevations(points)
            // The provider's class name labels the assertion, so a failure names the provider.
            assertNull(provider.javaClass.simpleName, result.error)
            assertEquals(1.0, result.elevations!![0], 1e-9)
            assertEquals(0.358, result.elevations!![1], 1e-9)
        }
    }

    @Test
    fun googleReportsTheGridsResolution() {
        assertEquals(3.7107, GoogleElevation().fetchElevations(points).resolution!!, 1e-9)
    }

    @Test
    fun outsideItsPolygonIgnHandsTheBatchToTheCurrentService() {
        // IGN is made the current service as well, so passing the batch on reaches IGN's own
        // service again.
        MainActivity.shared.upgradeHelper = IgnElevation()
        // London: IGN is the current service too, so the app's own service answers (no data there)
        assertNotNull(IgnElevation().fetchElevations(arrayOf(GeoPoint(51.5, -0.12))).error)
    }

    @Test
    fun withoutAKeyNoRequestIsMade() {
        // A key of a single space is treated as no key.
        MainActivity.shared.googleApiKey = " "
        val before = GoogleElevation.requestCount
        assertNotNull(GoogleElevation().fetchElevations(points).error)
        // The request counter is unchanged, so the error came before any request was made.
        assertEquals(before, GoogleElevation.requestCount)
    }
}
