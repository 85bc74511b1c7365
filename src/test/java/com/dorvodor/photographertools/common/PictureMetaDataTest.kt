/*
 * Tests that PictureMetaData reads a picture's latitude, longitude and azimuth from a JSON sidecar
 * beside it, and that readMetaFile reports whether it read one. A field absent from the sidecar
 * stays NaN.
 */
package com.dorvodor.photographertools.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PictureMetaDataTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun readsThePoseFromTheSidecarBesideThePicture() {
        val picture = File(folder.root, "shot.jpg")
        // The sidecar name appends ".xmd" to the full picture name, extension included.
        File(picture.path + ".xmd").writeText("{\"Latitude\": 47.5, \"Longitude\": 8.25, \"Azimuth\": 120}")
        val meta = PictureMetaData(picture.path)
        assertTrue(meta.readMetaFile())
        assertEquals(47.5, meta.latitude, 0.0)
        assertEquals(8.25, meta.longitude, 0.0)
        assertEquals(120.0, meta.azimuth, 0.0)
        // The JSON has no Elevation key, so that field keeps NaN.
        assertTrue(meta.elevation.isNaN())
    }

    @Test
    fun aPictureWithoutSidecarReadsNothing() {
        val meta = PictureMetaData(File(folder.root, "none.jpg").path)
        assertFalse(meta.readMetaFile())
        assertTrue(meta.latitude.isNaN())
    }
}
