package app.ephemeris

import ephemeris.geo.GeoPoint
import geomath.GeoMath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LightGeometryTest {
    @Test
    fun theRainbowStandsOppositeTheLight() {
        RainbowData.update(270.0, 20.0, 0.0, -30.0)
        assertEquals(22.0, RainbowData.rainbowElevation(), 1e-9)
        assertEquals(90.0, RainbowData.centerAzimuth(), 1e-9)
        // cos 42° / cos 20° = cos 37.74°: the feet stand that far either side of east.
        assertEquals(52.26, RainbowData.leftAzimuth(), 0.01)
        assertEquals(127.74, RainbowData.rightAzimuth(), 0.01)
        // Sun too high for the bow to clear the horizon; and at dusk the moon is no source yet.
        RainbowData.update(270.0, 45.0, 0.0, -30.0)
        assertTrue(RainbowData.leftAzimuth().isNaN())
        RainbowData.update(270.0, -5.0, 100.0, 30.0)
        assertTrue(RainbowData.lightElevation().isNaN())
    }

    @Test
    fun theSightLineMeetsEachCloudLayerOnARoundEarth() {
        val here = GeoPoint(47.0, 8.0)
        Cloud.setLowCloudHeight(2.0)
        Cloud.setHighCloudHeight(-1.0)
        Cloud.update(here, 90.0, 0.0, 180.0, 30.0, 0.0, -10.0)
        // A horizontal sight line reaches 2 km up where the layer meets the horizon, 159.6 km off.
        assertEquals(159.6, Cloud.sunLowDistance(), 0.1)
        assertEquals(Cloud.lowHintDistance(), Cloud.sunLowDistance(), 1e-9)
        assertEquals(Cloud.sunLowDistance(), GeoMath.distance(here, Cloud.sunLowPoint()!!), 0.01)
        // Nearly flat at 30°: 2 / tan 30° = 3.46 km.
        assertEquals(3.46, Cloud.moonLowDistance(), 0.01)
        assertTrue(Cloud.sunHighDistance().isNaN())
        assertNull(Cloud.mwcLowPoint())
        // The sun 3° down: the low layer overhead went dark at -1.44°, its light now begins 174 km away.
        Cloud.update(here, 270.0, -3.0, 0.0, -10.0, 0.0, -10.0)
        assertEquals(-1.435, Cloud.lowBottomAngle(), 0.001)
        assertEquals(6371.0 * Math.toRadians(3.0 - 1.435), Cloud.lowBottomDistance(), 0.2)
    }
}
