/*
 * Writes GPX and CSV track files into a temporary folder and imports them through
 * LocationData.importMarkers. Each test then checks the resulting markers' names, icons, positions
 * and shape strings.
 */
package app.track.parse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.LocationData
import java.io.IOException
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TrackImportTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The file name is part of the input, because a CSV track with no flight number takes its name
     * from it.
     */
    private fun import(name: String, text: String) =
        LocationData.importMarkers(folder.newFile(name).apply { writeText(text) }.path) {}

    @Test
    fun gpxWaypointAndTrackInACommaDecimalLocale() {
        val saved = Locale.getDefault()
        // The German locale writes decimals with a comma, but the expected shape still uses dots,
        // so the import must not format numbers by the default locale; finally restores it.
        Locale.setDefault(Locale.GERMANY)
        try {
            val markers = import("walk.gpx", """<?xml version="1.0"?>
                <gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">
                  <wpt lat="46.5" lon="7.25"><name>Top</name><sym>Summit</sym></wpt>
                  <trk><name>Walk</name><trkseg>
                    <trkpt lat="46.1" lon="7.1"><ele>1200.5</ele></trkpt>
                    <trkpt lat="46.2" lon="7.2"><ele>1300</ele></trkpt>
                  </trkseg></trk>
                </gpx>""")
            // The waypoint gives one marker and the whole track a second one, placed at its first
            // point, 46.1.
            assertEquals(2, markers.size)
            assertEquals("Top", markers[0].name)
            assertEquals(100, markers[0].icon)
            assertEquals(221, markers[1].icon)
            assertEquals(46.1, markers[1].latitude, 0.0)
            // Each point is written as lon,lat,ele, with six decimals for the coordinates and two
            // for the elevation, and each point is followed by a space.
            assertEquals("kml_linestring 4 7.100000,46.100000,1200.50 7.200000,46.200000,1300.00 ", markers[1].shape)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun csvFlightTrackAndHeaderOnly() {
        val track = import("Variflight_CA981.csv", "time,lat,lng,height,fnum\n1700000000,40.08,116.58,3000,CA981\n1700000060,40.2,116.7,4000,CA981\n").single()
        assertEquals("CA981", track.name)
        assertEquals(40.08, track.latitude, 0.0)
        // The CSV numbers keep their text as written, the seconds become milliseconds (1700000000
        // → 1700000000000), and no space follows the last point.
        assertEquals("kml_linestring 4 116.58,40.08,3000,1700000000000 116.7,40.2,4000,1700000060000", track.shape)

        // A header with no rows still gives one marker, named by the file name without .csv and
        // with no points.
        val empty = import("empty.csv", "time,lat,lng,height,fnum\n").single()
        assertEquals("empty", empty.name)
        assertEquals("kml_linestring 4 ", empty.shape)

        val unnamed = import("Variflight_MU5101.csv", "time,lat,lng,height,fnum\n1700000000,31.19,121.34,0,\"\"\n").single()
        assertEquals("Variflight_MU5101", unnamed.name)
        // A file without even the header fails with IOException instead of giving an empty track.
        assertThrows(IOException::class.java) { import("blank.csv", "\n") }
    }
}
