/*
 * Converts a Beijing point to the map's shifted coordinates and back, and checks that a Paris
 * point outside China is left unshifted. It also checks that LatLngBounds2 containment wraps
 * across longitude 180.
 */
package ephemeris.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GeoPointTest {
    @Test
    fun wgsToMapCoordinatesAndBackInChina() {
        val beijing = GeoPoint(39.9042, 116.4074)
        val map = GeoPoint.toLatLngOf(beijing)
        // GCJ-02 shifts Beijing by a few hundred metres.
        assertNotEquals(beijing.latitude, map.latitude, 1e-4)
        // createAdjusted undoes toLatLngOf to within 1e-6 degrees, about 0.1 m.
        val back = GeoPoint.createAdjusted(map.latitude, map.longitude)
        assertEquals(beijing.latitude, back.latitude, 1e-6)
        assertEquals(beijing.longitude, back.longitude, 1e-6)
    }

    @Test
    fun pointsOutsideChinaAreNotTransformed() {
        // Outside China, toMapCoordinates returns null and toLatLng keeps the latitude exactly.
        assertNull(GeoPoint.toMapCoordinates(48.8566, 2.3522))
        val paris = GeoPoint.toLatLng(48.8566, 2.3522)
        assertEquals(48.8566, paris.latitude, 0.0)
    }

    @Test
    fun boundsAcrossTheAntimeridian() {
        // The bounds run east from longitude 170 to -170, so 175 and -175 fall inside and 0 falls
        // outside.
        val bounds = LatLngBounds2(GeoPoint(-10.0, 170.0), GeoPoint(10.0, -170.0))
        assert(bounds.contains(GeoPoint(0.0, 175.0)))
        assert(bounds.contains(GeoPoint(0.0, -175.0)))
        assert(!bounds.contains(GeoPoint(0.0, 0.0)))
    }
}
