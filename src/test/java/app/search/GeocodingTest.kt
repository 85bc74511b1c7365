/*
 * Tests forward and reverse geocoding in ChinaSearchProvider against a local GeocodingServer that
 * serves a gazetteer read from a TSV file. Before each test the server starts, and its address
 * goes into the SearchUrls.SERVER_PROPERTY system property. After each test the property is
 * cleared and the server stopped. Each lookup hands the provider a callback, and the test runs the
 * Robolectric main looper until that callback has stored its result.
 */
package app.search

import android.location.Address
import android.os.Looper
import ephemeris.geo.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.geocoding.GeocodingServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GeocodingTest {
    private val server = GeocodingServer(GeocodingServer.read(File("stubs/standin/geocoding/gazetteer.tsv")))
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // The value start(0) returns is used as the port, so the server can bind any free port and
        // the provider is told which one.
        System.setProperty(SearchUrls.SERVER_PROPERTY, "http://127.0.0.1:${server.start(0)}")
    }

    @After
    fun stopServer() {
        // The property is removed so this test's port does not stay set for later tests in the
        // same JVM.
        System.clearProperty(SearchUrls.SERVER_PROPERTY)
        server.stop()
    }

    /** Runs the main looper until the callback has run. */
    private fun awaitCallback(done: () -> Boolean) {
        // The loop stops either when done() holds or after ten seconds; a timeout does not fail
        // here but leaves the caller's answer null.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // Idling runs the tasks queued on the main looper, which is where the provider's
            // callback may be delivered.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun search(query: String): Pair<List<Address>?, Exception?> {
        var answer: Pair<List<Address>?, Exception?>? = null
        ChinaSearchProvider().geocoding(context, query) { addresses, error -> answer = Pair(addresses, error) }
        awaitCallback { answer != null }
        // Throws NullPointerException if no callback arrived within the ten seconds.
        return answer!!
    }

    @Test
    fun placesNamedExactlyComeFirstThenThoseWithTheNameInTheirAddress() {
        val (addresses, error) = search("Paris")
        assertNull(error)
        assertEquals(listOf("Paris, France", "Paris, United States", "Eiffel Tower, France"),
            addresses!!.map { it.featureName + ", " + it.countryName })
        assertEquals(48.8566, addresses[0].latitude, 1e-9)
    }

    @Test
    fun anEmptySearchFindsNothingAndIsNoError() {
        val (addresses, error) = search("")
        // An empty query gives a null list and a null error, not an empty list.
        assertNull(addresses)
        assertNull(error)
    }

    @Test
    fun aPointIsNamedByTheNearestPlaceEvenWithoutARegion() {
        var name: String? = null
        ChinaSearchProvider().reverseGeocoding(context, GeoPoint(64.14, -21.90)) { place, _, _ -> name = place }
        awaitCallback { name != null }
        assertEquals("Reykjavík, Iceland", name)
    }
}
