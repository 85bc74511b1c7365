package app.ephemeris

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.location.LocationTracker
import app.location.TargetType
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.StringRes
import com.planitphoto.photo.StringUtils
import ephemeris.geo.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import time.TimeUtils
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * J21: the satellite transit page of the edition's ephemeris panel searches the passes of the
 * International Space Station (the stand-in TLE server's element set of 2008-09-20) for transits
 * of the sun over the observer. Seen from 52.865° S, 60.770° W the station crosses the middle of
 * the sun at 16:17:24 UTC that day.
 */
@RunWith(RobolectricTestRunner::class)
class SatelliteTransitTest {
    private val transit = utc("2008-09-20T16:17:24Z")

    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    @Before
    fun server() {
        ProcessBuilder("stubs/tle-server/start.sh").inheritIO().start().waitFor()
        System.setProperty("tle.source", "http://localhost:8766/NORAD/elements/gp.php?CATNR=25544&FORMAT=tle")
    }

    @After
    fun reset() {
        System.clearProperty("tle.source")
        SatelliteStore.clearTransits()
        SatelliteStore.setNextDaysIndex(2)
        TimeUtils.timeZone = TimeZone.getDefault()
    }

    /** Starts the edition with the privacy notice agreed, opens the ephemeris panel and taps the page's tab. */
    private fun openPage(): View {
        val activity = EditionStart.start()
        val panel = activity.getEphemerisPanel()
        panel.show()
        shadowOf(Looper.getMainLooper()).idle()
        tab(panel.rootView!!, activity.getString(StringRes.ephemeris_pages_satellite_transit)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return panel.pageView(StringRes.ephemeris_pages_satellite_transit)!!
    }

    private fun tab(view: View, title: String): View =
        if (view is TextView && view.text.toString() == title) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { runCatching { tab(group.getChildAt(it), title) }.getOrNull() } }
            ?: throw NoSuchElementException(title)

    /** Sets the place and the clock, taps "Tap to search" and waits for the search to end. */
    private fun search(page: View, clock: Long): String {
        LocationTracker.updateLocation(GeoPoint(-52.865, -60.770), TargetType.Search)
        TimeUtils.timeZone = TimeZone.getTimeZone("UTC")
        TimeUtils.setTime(clock, true)
        page.findViewById<View>(IdRes.tap_to_search).performClick()
        val end = System.currentTimeMillis() + 60_000
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (SatelliteStore.isSearching() && System.currentTimeMillis() < end)
        assertEquals(View.VISIBLE, page.findViewById<View>(IdRes.row2).visibility)
        return page.findViewById<TextView>(IdRes.text_pages).text.toString()
    }

    @Test
    fun searchFindsTheStationCrossingTheSun() {
        val page = openPage()
        assertEquals("Tap to search", page.findViewById<TextView>(IdRes.tap_to_search).text.toString())
        // The next three days from noon: this transit, and one on the 22nd 6.6 km away.
        assertEquals("1 of 2", search(page, utc("2008-09-20T12:00:00Z")))
        assertEquals("ISS (ZARYA)", SatelliteStore.satelliteName())
        val found = SatelliteStore.transitResult()!!.details()!!
        assertEquals(0, found.type())
        assertEquals(transit.toDouble(), found.time().toDouble(), 2000.0)
        assertTrue(found.separation() < 0.05)
        assertEquals(View.VISIBLE, page.findViewById<View>(IdRes.transit_date).visibility)
        assertEquals(StringUtils.formatAngle(found.separation(), 1), page.findViewById<TextView>(IdRes.text_angular_separation).text.toString())
    }

    @Test
    fun searchWindowRunsFromTheClockOverTheDaysChosen() {
        // Ten minutes after the transit its pass is over: only the one of the 22nd is left.
        val page = openPage()
        assertEquals("1 of 1", search(page, transit + 600_000))
        assertEquals(utc("2008-09-22T10:51:52Z").toDouble(), SatelliteStore.transitResult()!!.details()!!.time().toDouble(), 2000.0)
        // One day ahead instead of three: the window ends before it.
        page.findViewById<View>(IdRes.text_next_days).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, SatelliteStore.nextDays())
        assertEquals("No transits", search(page, transit + 600_000))
    }

    @Test
    fun afterASecondStartTheEarlierScreensPageNoLongerMovesTheMap() {
        search(openPage(), utc("2008-09-20T12:00:00Z"))
        // The app starts again in the same process (as after a rotation); its map looks at Paris as the clock moves.
        EditionStart.start()
        val map = MainActivity.map!!
        map.setCenterAt(GeoPoint(48.85, 2.29), 14)
        TimeUtils.setTime(transit, true)
        for (i in 0 until 60) { if (map.getCenter()!!.latitude < 0) break; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(48.85, map.getCenter()!!.latitude, 1e-3)
    }
}
