/*
 * Runs UtmConverter both ways on known points and checks its return code, which is 0 on success
 * and a bit mask of range faults otherwise. Each call fills the converter's fields for reading
 * afterwards: zone, hemisphere, easting and northing from fromLatLon, and latitude and longitude
 * in radians from fromUtm.
 */
package geo.utm

import org.junit.Assert.assertEquals
import org.junit.Test

class UtmConverterTest {
    /**
     * The hemisphere is compared as these full strings.
     */
    private val north = "gov.nasa.worldwind.Coordinates.North"
    private val south = "gov.nasa.worldwind.Coordinates.South"

    @Test
    fun eiffelTowerToUtmAndBack() {
        val utm = UtmConverter()
        // Inputs are in radians; at 2.29 E, floor((2.29 + 180) / 6) + 1 = 31.
        assertEquals(0L, utm.fromLatLon(Math.toRadians(48.8583), Math.toRadians(2.2945)))
        assertEquals(31, utm.zone)
        assertEquals(north, utm.hemisphere)
        // PROJ (cs2cs +proj=utm +zone=31) gives 448251.898 5411943.794.
        assertEquals(448251.898, utm.easting, 0.01)
        assertEquals(5411943.794, utm.northing, 0.01)

        val back = UtmConverter()
        assertEquals(0L, back.fromUtm(31, north, 448251.898, 5411943.794))
        assertEquals(48.8583, Math.toDegrees(back.latitude), 1e-7)
        assertEquals(2.2945, Math.toDegrees(back.longitude), 1e-7)
    }

    @Test
    fun southernHemisphereUsesTheFalseNorthing() {
        val utm = UtmConverter()
        assertEquals(0L, utm.fromLatLon(Math.toRadians(-33.8568), Math.toRadians(151.2153)))
        // At 151.2 E, floor(331.2 / 6) + 1 = 56; a southern northing is counted up from a false
        // northing, so it is large here although the point lies south of the equator.
        assertEquals(56, utm.zone)
        assertEquals(south, utm.hemisphere)
        assertEquals(334900.570, utm.easting, 0.01)
        assertEquals(6252288.753, utm.northing, 0.01)
    }

    @Test
    fun westernLongitudeFallsInItsZone() {
        val utm = UtmConverter()
        assertEquals(0L, utm.fromLatLon(Math.toRadians(40.748433), Math.toRadians(-73.985656)))
        // At -73.99, floor(106.01 / 6) + 1 = 18.
        assertEquals(18, utm.zone)
        assertEquals(585632.081, utm.easting, 0.01)
        assertEquals(4511326.154, utm.northing, 0.01)
    }

    @Test
    fun outOfRangeInputSetsErrorBits() {
        // Latitude beyond 86 degrees north (0x1) and longitude below -PI (0x2).
        assertEquals(0x3L, UtmConverter().fromLatLon(Math.toRadians(87.0), -4.0))
        // Zone 61 (0x10), an unknown hemisphere (0x20), a negative northing (0x8).
        assertEquals(0x38L, UtmConverter().fromUtm(61, "N", 500000.0, -1.0))
    }
}
