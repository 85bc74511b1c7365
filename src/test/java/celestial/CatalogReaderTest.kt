/*
 * Reads the meteor shower and star catalogues through CatalogReader with the Robolectric
 * application context. For the Perseids, the test checks the peak date and ZHR, then sets them as
 * the target of the shared TiltCalculator and checks where their radiant stands. For stars, it
 * checks one known entry and the coordinate ranges of all of them.
 */
package celestial

import org.robolectric.RuntimeEnvironment
import android.content.Context
import astro.TiltCalculator
import ephemeris.EphemerisResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class CatalogReaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun perseidsPeakAndRadiantFromTheCatalogue() {
        val perseids = CatalogReader.readMeteorShowers(context).first { it.id() == "PER" }
        assertEquals(8, perseids.peakMonth())
        assertEquals(12, perseids.peakDay())
        assertEquals(100.0, perseids.zhr(), 0.0)

        // Before dawn on the peak night, at latitude 45, the radiant stands high in the north-east.
        TiltCalculator.instance().setTarget(perseids)
        // 02:00 UTC on Aug 12 is close to local time at longitude 0, so it is before dawn there.
        val time = ZonedDateTime.parse("2024-08-12T02:00:00Z").toInstant().toEpochMilli()
        val position = TiltCalculator.instance().calculate(45.0, 0.0, time, EphemerisResult.positionFlag())
        // Both azimuth and altitude are allowed half a degree of difference.
        assertEquals(48.3, position.azimuth(), 0.5)
        assertEquals(53.3, position.altitude(), 0.5)
    }

    @Test
    fun brightStarsFromTheCatalogue() {
        val stars = CatalogReader.readStars(context)
        val sirius = stars.first { it.hipNumber() == 32349 }
        assertEquals("alpha CMa", sirius.designation())
        // RA is checked in 0..360, so the catalogue gives it in degrees, and declination must lie
        // within ±90.
        assertTrue(stars.all { it.ra in 0.0..360.0 && it.dec in -90.0..90.0 })
    }
}
