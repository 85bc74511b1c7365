/*
 * Checks that ElevationCache files a height under the service limit it was stored with, so a
 * lookup with another service's limit misses it. It also checks that a service's entry time is set
 * on store and reads 0 once removeEntry clears it.
 */
package com.dorvodor.photographertools.common.elevation

import data.DataManager
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ElevationCacheTest {
    @Test
    fun eachServiceKeepsItsOwnHeightsUntilCleared() {
        DataManager.open(RuntimeEnvironment.getApplication())
        // DataManager is opened first and the singleton rebuilt, so the cast below meets a fresh
        // ElevationCache.
        ElevationManager.clearInstance()
        val cache = ElevationManager.getInstance() as ElevationCache
        val camera = GeoPoint(45.5, 4.5)
        cache.putCachedElevation(camera, 1.2, GpxzElevation.limit)
        assertEquals(1.2, cache.getCached(camera, GpxzElevation.limit)!!, 0.0)
        assertNull(cache.getCached(camera, GoogleElevation.limit))
        assertTrue(cache.getEntryTime(GpxzElevation.name) > 0)
        cache.removeEntry(GpxzElevation.name)
        assertEquals(0L, cache.getEntryTime(GpxzElevation.name))
    }
}
