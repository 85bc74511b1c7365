/*
 * Tests the tide predictor at three levels. First, height and events on one-constituent stations
 * built by station(). Second, the bundled station tables that initialize reads. Third, the started
 * edition's tide page following map taps, and the search held in TideSearchState. Times are ms
 * offsets from J2000.0, so the astronomical arguments in the comments can be worked by hand.
 * TideSearchState is a shared object: its predictor, station and height carry over from one test
 * to the next.
 */
package app.ephemeris

import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TideTest {
    /** J2000.0, 2000-01-01 12:00 UTC. */
    private val j2000 = 946_728_000_000L
    private val hour = 3_600_000L

    /**
     * Builds a station at 0°, 0° in UTC with the given mean sea level and constituents. The id "x"
     * and name "X" play no part in the sums.
     */
    private fun station(msl: Double, vararg constituents: TideConstituent) =
        TideStation("x", "X", 0.0, 0.0, "UTC", msl, constituents.toList())

    @Test
    fun readsTheBundledStationsWithTheConstituentsOfTheirTables() {
        val predictor = TidePredictor()
        predictor.initialize(RuntimeEnvironment.getApplication(), null)
        // Whole lists are compared, so both the station order and each table's constituent order
        // are checked. Brest carries the shallow-water M4 and MS4 and has no P1.
        assertEquals(listOf("9414290", "8518750", "brest", "dover"), predictor.stations().map { it.mId })
        assertEquals(listOf("M2", "S2", "N2", "K1", "O1", "P1"), predictor.station("9414290")!!.constituents.map { it.name })
        assertEquals(listOf("M2", "S2", "N2", "K1", "O1", "M4", "MS4"), predictor.station("brest")!!.constituents.map { it.name })
    }

    @Test
    fun heightFollowsTheConstantsFromGreenwich() {
        // S2 turns twice a day on the mean sun: high at 0 h UT for a phase lag of 0.
        val s2 = station(2.0, TideConstituent("S2", 1.0, 0.0))
        // j2000 − 12 h is 0 h UT on 1 January, where S2 is at its crest: 2 + 1 = 3. Three hours
        // on, S2 has turned 90° at 30°/h, and cos 90° = 0 leaves only the mean level, 2.0.
        assertEquals(3.0, TidePredictor.height(s2, j2000 - 12 * hour), 1e-9)
        assertEquals(2.0, TidePredictor.height(s2, j2000 - 9 * hour), 1e-9)
        // M2 at J2000.0: V = 2·360 − 2·218.3164 + 2·280.4665 = 124.300°, node 125.045° gives
        // u = −1.752° and f = 1.02173, so the height is 1.02173·cos(122.548°) = −0.5498.
        val m2 = station(0.0, TideConstituent("M2", 1.0, 0.0))
        assertEquals(-0.5498, TidePredictor.height(m2, j2000), 1e-3)
    }

    @Test
    fun findsHighAndLowWaterAHalfLunarDayApart() {
        val m2 = station(2.0, TideConstituent("M2", 1.0, 0.0))
        // The phase starts at 122.5° and gains 28.98°/h. It reaches 180° (low) after about 2.0 h,
        // 360° (high) at 8.2 h, 540° (low) at 14.4 h and 720° (high) at 20.6 h. The next turn,
        // 900°, falls at 26.8 h, outside the window.
        val events = TidePredictor.events(m2, j2000, j2000 + 26 * hour)
        assertEquals(listOf(false, true, false, true), events.map { it.high })
        // The M2 period is 12.4206 hours; a turn is found to within a minute.
        assertEquals(12.4206 * hour, (events[3].time - events[1].time).toDouble(), 60_000.0)
        // High water is the mean level 2 plus f·amplitude. Here f = 1.02173, the nodal factor
        // taken from J2000, which barely moves within a day.
        assertEquals(2.0 + 1.02173, events[1].height, 1e-4)
    }

    @Test
    fun theNearestStationFollowsThePlaceTappedOnTheMap() {
        val activity = EditionStart.start()
        val map = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0)
        // The helper centres the map on the point, then sends a down and an up at the view's
        // centre, so the tap lands on that coordinate.
        fun tap(latitude: Double, longitude: Double) {
            MainActivity.map!!.setCenterAt(GeoPoint(latitude, longitude), 10)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.width / 2f, map.height / 2f, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap(51.1279, 1.3134)
        val panel = activity.getEphemerisPanel()
        panel.show()
        shadowOf(Looper.getMainLooper()).idle()
        val station = panel.pageView(StringRes.ephemeris_pages_tide_search)!!.findViewById<TextView>(IdRes.text_tide_station)
        // Dover is the bundled station nearest the first tap.
        assertEquals("Dover", station.text.toString())
        tap(48.39, -4.49)
        // The page may switch station after the tap returns. The test polls for up to 10 s,
        // sleeping and idling, and the assert after the loop reports a timeout.
        val deadline = System.currentTimeMillis() + 10_000
        while (station.text.toString() != "Brest" && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Brest", station.text.toString())
    }

    @Test
    fun searchesTheWantedTideAtTheChosenStation() {
        val state = TideSearchState
        // The shared predictor is loaded with the bundled tables before the search picks Brest.
        state.predictor!!.initialize(RuntimeEnvironment.getApplication(), null)
        state.stationId = "brest"
        // No tide reaches Double.MAX_VALUE, so the search returns only the extremes: two tides in
        // a day, all of them high.
        state.height = Double.MAX_VALUE
        state.update(j2000, j2000 + 24 * hour)
        assertEquals(2, state.result.tides!!.size)
        assertTrue(state.result.tides!!.all { it!!["high"] == true })
        // A height between the extremes is passed four times a day, rising and falling.
        state.height = (state.minHeight + state.maxHeight) / 2
        state.update(j2000, j2000 + 24 * hour)
        val times = state.result.tides!!.map { it!!["time"] as Long }
        assertEquals(4, times.size)
        // Each found time is checked by recomputing the height there. The factor 1000 scales
        // state.height to the units TidePredictor.height returns for this station.
        times.forEach { assertEquals(state.height * 1000, TidePredictor.height(state.station!!, it), 1e-3) }
    }
}
