/*
 * Parses the GeoJSON polygon bundled as a raw resource and checks that the point 45.5, 4.5 falls
 * inside it while the London point 51.5, −0.12 falls outside.
 */
package com.dorvodor.photographertools.common.elevation

import com.dorvodor.photographertools.common.RawResources
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IgnCoverageTest {
    @Test
    fun theBundledPolygonHoldsFranceOnly() {
        val context = RuntimeEnvironment.getApplication()
        val polygon = GeoJsonHelper.parseGeoJson(context.resources.openRawResource(RawResources.ign)).geometry
        assertTrue(GeoJsonHelper.containsPoint(45.5, 4.5, polygon))
        assertFalse(GeoJsonHelper.containsPoint(51.5, -0.12, polygon))
    }
}
